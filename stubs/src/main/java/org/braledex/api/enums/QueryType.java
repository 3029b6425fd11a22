// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.enums;

/**
 * How a query selects its results.
 */
public enum QueryType {
    /** By a query filter ({@code _queryFilter}). */
    FILTER,
    /** By a predefined query id ({@code _queryId}). */
    ID,
    /** By a native expression ({@code _queryExpression}). */
    EXPRESSION
}
