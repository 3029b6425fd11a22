package org.braledex.openidm.repo.opendj.impl;

import java.util.Collections;
import java.util.Map;

import org.braledex.json.JsonValue;

/**
 * A reference property of a collection, as its object mapping configures it: {@code type} {@code reference} (the
 * object stores the references, in the attribute {@code ldapAttribute}, to objects of {@code resourceCollection}) or
 * {@code reverseReference} (the references are those that the objects of {@code resourceCollection} store in their
 * property {@code propertyName}); {@code isMultiValued} tells a list from a single reference.
 */
class ReferenceProperty {

    /**
     * These are the only type values that make a property a reference property. Any other type, or
     * none, leaves the property out.
     */
    static final String REFERENCE = "reference";
    static final String REVERSE_REFERENCE = "reverseReference";

    /** The property's name. */
    final String name;
    /** The collection referred to, with the name of the property on its side (none for a direct reference). */
    final Map<String, String> referredToObjects;
    final boolean isReverseReference;
    final boolean isMultiValued;
    /** Whether each stored reference carries its relationship object. */
    final boolean hasRefObj;

    ReferenceProperty(String name, JsonValue config) {
        this.name = name;
        // Only the type reverseReference sets this. Any other type, including a missing one, gives
        // a direct reference.
        this.isReverseReference = REVERSE_REFERENCE.equals(config.get("type").asString());
        // required() rejects a missing resourceCollection. A missing propertyName maps to null,
        // which a singleton map accepts.
        this.referredToObjects = Collections.singletonMap(config.get("resourceCollection").required().asString(),
                config.get("propertyName").asString());
        this.isMultiValued = config.get("isMultiValued").defaultTo(false).asBoolean();
        // Only direct references carry the relationship object. Reverse references never do.
        this.hasRefObj = !isReverseReference;
    }

    /**
     * Tells whether a property's configuration makes it a reference property.
     *
     * @param config the property's configuration
     * @return whether it is a reference or a reverse reference
     */
    static boolean isReference(JsonValue config) {
        final String type = config.get("type").asString();
        return REFERENCE.equals(type) || REVERSE_REFERENCE.equals(type);
    }

    boolean hasMultipleResourceCollections() {
        return referredToObjects.size() > 1;
    }

    /**
     * Returns the collection referred to, the first if there are several.
     *
     * @return the collection
     */
    String getResourceCollection() {
        // The constructor always puts one entry, so next() does not throw for an instance built
        // here.
        return referredToObjects.keySet().iterator().next();
    }

    /**
     * Returns the property's value made of references: the list if it is multi-valued, else the first or null.
     *
     * @param refs the references, a list
     * @return the value
     */
    Object getReferenceObject(JsonValue refs) {
        if (isMultiValued) {
            return refs.getObject();
        }
        // An empty list gives null rather than an exception. Entries after the first are dropped.
        return refs.size() > 0 ? refs.get(0).getObject() : null;
    }
}
