// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

/** The seven kinds of request. */
public enum RequestType {
    /** An action on a resource or collection. */
    ACTION,
    /** The creation of a resource. */
    CREATE,
    /** The deletion of a resource. */
    DELETE,
    /** A partial change to a resource. */
    PATCH,
    /** A search of a collection. */
    QUERY,
    /** The reading of a resource. */
    READ,
    /** The replacement of a resource. */
    UPDATE
}
