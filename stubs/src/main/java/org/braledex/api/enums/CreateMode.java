// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.enums;

/**
 * How the id of a created resource is chosen.
 */
public enum CreateMode {
    /** The client gives the id (PUT to the new resource path). */
    ID_FROM_CLIENT,
    /** The server chooses the id (POST with {@code _action=create}). */
    ID_FROM_SERVER
}
