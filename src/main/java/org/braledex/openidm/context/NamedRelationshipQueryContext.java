package org.braledex.openidm.context;

import org.braledex.json.JsonPointer;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;
import org.braledex.util.query.QueryFilter;

/**
 * Names the object and relationship field whose edges a query of {@code repo/relationships} lists, such as
 * {@code managed/user}, {@code u1} and {@code roles}.
 */
public class NamedRelationshipQueryContext extends AbstractContext {

    private final String resourceCollection;
    private final String resourceId;
    private final String propertyName;

    /**
     * The values are stored without null checks, but getQueryFilter calls equals on all three. A
     * null value here makes that call throw NullPointerException.
     */
    public NamedRelationshipQueryContext(Context parent, String resourceCollection, String resourceId,
            String propertyName) {
        super(parent, "namedRelationshipQuery");
        this.resourceCollection = resourceCollection;
        this.resourceId = resourceId;
        this.propertyName = propertyName;
    }

    public String getResourceCollection() {
        return resourceCollection;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    /**
     * Returns the filter this context adds to a query of the values of the origin's field: none when the origin is
     * the named field, and one that matches nothing when the query lists another field's values.
     *
     * @param origin the origin of the query
     * @return {@code alwaysTrue} or {@code alwaysFalse}
     */
    public QueryFilter<JsonPointer> getQueryFilter(OriginResourceContext origin) {
        // All three must match. Take an origin of managed/user, u1, roles and this context naming
        // managed/user, u1, groups: the result is alwaysFalse, so the query returns no edges. A
        // null value from the origin just fails its comparison.
        return resourceCollection.equals(origin.getOriginResourceCollection())
                && resourceId.equals(origin.getOriginResourceId())
                && propertyName.equals(origin.getOriginResourceProperty())
                ? QueryFilter.alwaysTrue() : QueryFilter.alwaysFalse();
    }
}
