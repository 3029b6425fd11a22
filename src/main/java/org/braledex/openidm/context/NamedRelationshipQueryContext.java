package org.braledex.openidm.context;

import org.braledex.json.JsonPointer;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;
import org.braledex.util.query.QueryFilter;

/**
 * Names the relationship field whose values a query lists: the collection, id and field of the object that holds
 * them. The repository limits the query to that field's values through {@link #getQueryFilter}.
 */
public class NamedRelationshipQueryContext extends AbstractContext {

    private static final String CONTEXT_NAME = "namedRelationshipQuery";

    private final String resourceCollection;
    private final String resourceId;
    private final String propertyName;

    /**
     * Creates the context.
     *
     * @param parent the parent context
     * @param resourceCollection the collection of the object, such as {@code managed/user}
     * @param resourceId the id of the object
     * @param propertyName its relationship field
     */
    public NamedRelationshipQueryContext(Context parent, String resourceCollection, String resourceId,
            String propertyName) {
        super(parent, CONTEXT_NAME);
        this.resourceCollection = resourceCollection;
        this.resourceId = resourceId;
        this.propertyName = propertyName;
    }

    /**
     * Returns the filter this context adds to a query of the values of the origin's field: none when the origin is
     * the named field, and one that matches nothing when the query lists another field's values.
     *
     * @param origin the origin of the query
     * @return {@code alwaysTrue} or {@code alwaysFalse}
     */
    public QueryFilter<JsonPointer> getQueryFilter(OriginResourceContext origin) {
        return resourceCollection.equals(origin.getOriginResourceCollection())
                && resourceId.equals(origin.getOriginResourceId())
                && propertyName.equals(origin.getOriginResourceProperty())
                ? QueryFilter.alwaysTrue() : QueryFilter.alwaysFalse();
    }
}
