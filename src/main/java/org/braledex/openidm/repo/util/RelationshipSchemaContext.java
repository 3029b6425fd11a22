package org.braledex.openidm.repo.util;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * Tells the repository which relationship fields of the object type a read or query asks for, whether each is a
 * single reference or a list, and whether the referenced objects are to be expanded (returned with their fields)
 * rather than as references only.
 */
public class RelationshipSchemaContext extends AbstractContext {

    /**
     * The name under which this context is found in the context chain.
     */
    private static final String CONTEXT_NAME = "relationshipSchema";

    private final Set<String> requestedFieldNames;
    private final Set<String> expandedFieldNames;
    private final Set<String> singletonFieldNames;

    /**
     * Creates the context.
     *
     * @param parent the parent context
     * @param requestedFieldNames the relationship fields asked for
     * @param expandedFieldNames those whose referenced objects are to be expanded
     * @param singletonFieldNames those that hold one reference rather than a list
     */
    public RelationshipSchemaContext(Context parent, Collection<String> requestedFieldNames,
            Collection<String> expandedFieldNames, Collection<String> singletonFieldNames) {
        super(parent, CONTEXT_NAME);
        // Each collection is copied into an unmodifiable insertion-ordered set. Later changes to
        // the caller's collections do not show here, duplicates collapse, and the requested fields
        // keep the caller's order. A null collection fails in the set constructor.
        this.requestedFieldNames = Collections.unmodifiableSet(new LinkedHashSet<>(requestedFieldNames));
        this.expandedFieldNames = Collections.unmodifiableSet(new LinkedHashSet<>(expandedFieldNames));
        this.singletonFieldNames = Collections.unmodifiableSet(new LinkedHashSet<>(singletonFieldNames));
    }

    /**
     * Returns the relationship fields asked for, in the order asked.
     *
     * @return the field names
     */
    public Set<String> getRequestedFieldNames() {
        return requestedFieldNames;
    }

    /**
     * Tells whether the referenced objects of the field are to be returned with their fields.
     *
     * @param fieldName the field
     * @return whether the field is expanded
     */
    public boolean isLinkExpanded(String fieldName) {
        // Nothing checks that the field was also requested. The expanded set is consulted on its
        // own.
        return expandedFieldNames.contains(fieldName);
    }

    /**
     * Tells whether the field holds one reference (or null) rather than a list.
     *
     * @param fieldName the field
     * @return whether the field is single-valued
     */
    public boolean isSingleton(String fieldName) {
        // Nothing checks that the field was requested. The set may name every single-valued
        // relationship field of the type.
        return singletonFieldNames.contains(fieldName);
    }
}
