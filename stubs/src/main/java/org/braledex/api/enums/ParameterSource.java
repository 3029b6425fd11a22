// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.enums;

/**
 * Where a request parameter is read from.
 */
public enum ParameterSource {
    /** A segment of the resource path. */
    PATH,
    /** An additional (query string) parameter. */
    ADDITIONAL
}
