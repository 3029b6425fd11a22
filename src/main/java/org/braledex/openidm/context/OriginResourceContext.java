package org.braledex.openidm.context;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.braledex.json.JsonPointer;
import org.braledex.json.resource.ResourcePath;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;
import org.braledex.util.query.QueryFilter;

/**
 * Carries, down to the relationship store, the object whose relationship field a request works on (the origin):
 * for example {@code managed/user/u1} and its field {@code roles} for a request on
 * {@code managed/user/u1/roles}.
 */
public class OriginResourceContext extends AbstractContext {

    private static final String CONTEXT_NAME = "originResource";

    private final ResourcePath originResourceCollection;
    private final String originResourceId;
    private final String originResourceProperty;
    private final boolean hasReverseRelationship;
    private final String reversePropertyName;
    private final boolean relationshipEndpointInvoked;
    private final List<JsonPointer> requestFields;
    private final boolean relationshipRequested;
    private final QueryFilter<JsonPointer> originFilter;

    /**
     * Creates the context.
     *
     * @param parent the parent context
     * @param originResourceCollection the origin's collection, such as {@code managed/user}
     * @param originResourceId the origin's id
     * @param originResourceProperty the origin's relationship field
     * @param hasReverseRelationship whether the referenced objects have a field pointing back
     * @param reversePropertyName the name of that field, if any
     * @param relationshipEndpointInvoked whether the request came through the relationship endpoint itself
     *        ({@code managed/user/u1/roles}) rather than through the origin object
     * @param requestFields the fields the request asks for
     * @param relationshipRequested whether those fields ask for relationship fields of the referenced objects
     */
    public OriginResourceContext(Context parent, ResourcePath originResourceCollection, String originResourceId,
            String originResourceProperty, boolean hasReverseRelationship, String reversePropertyName,
            boolean relationshipEndpointInvoked, List<JsonPointer> requestFields, boolean relationshipRequested) {
        // Without an explicit filter the relationships are not restricted. This is the same as
        // passing null as the filter to the full constructor.
        this(parent, originResourceCollection, originResourceId, originResourceProperty, hasReverseRelationship,
                reversePropertyName, relationshipEndpointInvoked, requestFields, relationshipRequested,
                QueryFilter.alwaysTrue());
    }

    /**
     * Creates the context of a query on the relationship endpoint.
     *
     * @param parent the parent context
     * @param originResourceCollection the origin's collection, such as {@code managed/user}
     * @param originResourceId the origin's id
     * @param originResourceProperty the origin's relationship field
     * @param hasReverseRelationship whether the referenced objects have a field pointing back
     * @param reversePropertyName the name of that field, if any
     * @param relationshipEndpointInvoked whether the request came through the relationship endpoint itself
     * @param requestFields the fields the request asks for
     * @param relationshipRequested whether those fields ask for relationship fields of the referenced objects
     * @param originFilter the query's filter on the relationships; null for all
     */
    public OriginResourceContext(Context parent, ResourcePath originResourceCollection, String originResourceId,
            String originResourceProperty, boolean hasReverseRelationship, String reversePropertyName,
            boolean relationshipEndpointInvoked, List<JsonPointer> requestFields, boolean relationshipRequested,
            QueryFilter<JsonPointer> originFilter) {
        super(parent, CONTEXT_NAME);
        this.originResourceCollection = originResourceCollection;
        this.originResourceId = originResourceId;
        this.originResourceProperty = originResourceProperty;
        this.hasReverseRelationship = hasReverseRelationship;
        this.reversePropertyName = reversePropertyName;
        this.relationshipEndpointInvoked = relationshipEndpointInvoked;
        // A null list is stored as empty, so getRequestFields never returns null. A non-null list
        // is kept by reference, so later changes by the caller show through.
        this.requestFields = requestFields == null ? Collections.emptyList() : requestFields;
        this.relationshipRequested = relationshipRequested;
        // Null means unfiltered. It is stored as alwaysTrue so readers can combine the filter
        // without a null check.
        this.originFilter = originFilter == null ? QueryFilter.alwaysTrue() : originFilter;
    }

    /**
     * Returns the origin's id.
     *
     * @return the id
     */
    public String getOriginResourceId() {
        return originResourceId;
    }

    /**
     * Returns the origin's collection, such as {@code managed/user}.
     *
     * @return the collection path
     */
    public String getOriginResourceCollection() {
        // The path is converted on every call. A null collection passed to the constructor makes
        // this throw NullPointerException.
        return originResourceCollection.toString();
    }

    /**
     * Returns the origin's relationship field.
     *
     * @return the field name
     */
    public String getOriginResourceProperty() {
        return originResourceProperty;
    }

    /**
     * Returns the field of the referenced objects that points back to the origin, for a two-way relationship.
     *
     * @return the reverse field, or empty for a one-way relationship
     */
    public Optional<String> getReferenceReversePropertyName() {
        // Both conditions matter. A reverse name given for a one-way relationship is ignored. A
        // two-way relationship without a name gives empty rather than null.
        return hasReverseRelationship ? Optional.ofNullable(reversePropertyName) : Optional.empty();
    }

    /**
     * Tells whether the request came through the relationship endpoint itself.
     *
     * @return whether the endpoint was invoked
     */
    public boolean isRelationshipEndpointInvoked() {
        return relationshipEndpointInvoked;
    }

    /**
     * Returns the fields the request asks for.
     *
     * @return the fields
     */
    public List<JsonPointer> getRequestFields() {
        return requestFields;
    }

    /**
     * Tells whether the fields asked for include relationship fields of the referenced objects.
     *
     * @return whether relationships are asked for
     */
    public boolean isRelationshipRequested() {
        return relationshipRequested;
    }

    /**
     * Returns the query's filter on the relationships.
     *
     * @return the filter; always true when the request had none
     */
    public QueryFilter<JsonPointer> getOriginFilter() {
        return originFilter;
    }
}
