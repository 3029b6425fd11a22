package org.braledex.openidm.context;

import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * Names the object and relationship field whose edges a query of {@code repo/relationships} lists, such as
 * {@code managed/user}, {@code u1} and {@code roles}.
 */
public class NamedRelationshipQueryContext extends AbstractContext {

    private final String resourceCollection;
    private final String resourceId;
    private final String propertyName;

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
}
