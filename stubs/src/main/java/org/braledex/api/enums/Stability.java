// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.enums;

/**
 * How settled an operation is.
 */
public enum Stability {
    STABLE, DEPRECATED
}
