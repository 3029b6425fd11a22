// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.enums;

/**
 * The patch operations a resource supports.
 */
public enum PatchOperation {
    ADD, REMOVE, REPLACE, INCREMENT, COPY, MOVE, TRANSFORM
}
