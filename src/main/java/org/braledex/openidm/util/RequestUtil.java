package org.braledex.openidm.util;

import java.util.Locale;
import java.util.Map;

import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CountPolicy;
import org.braledex.json.resource.QueryFilters;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.SortKey;

/**
 * Helpers for requests.
 */
public final class RequestUtil {

    private RequestUtil() {
    }

    /**
     * Builds a query request from request parameters, as found in a URL's query string: {@code _queryFilter},
     * {@code _queryId}, {@code _queryExpression}, {@code _fields} and {@code _sortKeys} (comma-separated),
     * {@code _pageSize}, {@code _pagedResultsCookie}, {@code _pagedResultsOffset} and
     * {@code _totalPagedResultsPolicy}. Any other parameter becomes an additional parameter; a value that is not a
     * string is turned into one.
     *
     * @param resourceName the resource to query
     * @param parameters the parameters
     * @return the query request
     * @throws BadRequestException if a parameter's value is not valid
     */
    public static QueryRequest buildQueryRequestFromParameterMap(String resourceName, Map<String, Object> parameters)
            throws BadRequestException {
        // Starts from an empty query request for the resource; each parameter below sets one
        // property or adds one additional parameter.
        final QueryRequest request = Requests.newQueryRequest(resourceName);
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            final String name = parameter.getKey();
            // A null value is skipped, so the parameter counts as absent rather than as the text
            // "null" that String.valueOf would give.
            if (parameter.getValue() == null) {
                continue;
            }
            // Any other value is turned into its text, so an Integer 25 is read as "25".
            final String value = String.valueOf(parameter.getValue());
            switch (name) {
            case "_queryFilter":
                try {
                    request.setQueryFilter(QueryFilters.parse(value));
                } catch (IllegalArgumentException e) {
                    throw new BadRequestException("Invalid _queryFilter '" + value + "': " + e.getMessage(), e);
                }
                break;
            case "_queryId":
                request.setQueryId(value);
                break;
            case "_queryExpression":
                request.setQueryExpression(value);
                break;
            case "_fields":
                // Entries are trimmed and empty ones dropped, so "a, ,b," adds the fields a and b
                // only.
                for (String field : value.split(",")) {
                    if (!field.trim().isEmpty()) {
                        request.addField(field.trim());
                    }
                }
                break;
            case "_sortKeys":
                for (String key : value.split(",")) {
                    if (!key.trim().isEmpty()) {
                        try {
                            request.addSortKey(SortKey.valueOf(key.trim()));
                        } catch (IllegalArgumentException e) {
                            // One bad key fails the whole request, and the message quotes the full
                            // parameter value, not just the bad key.
                            throw new BadRequestException("Invalid _sortKeys '" + value + "'", e);
                        }
                    }
                }
                break;
            case "_pageSize":
                request.setPageSize(integer(name, value));
                break;
            case "_pagedResultsCookie":
                request.setPagedResultsCookie(value);
                break;
            case "_pagedResultsOffset":
                request.setPagedResultsOffset(integer(name, value));
                break;
            case "_totalPagedResultsPolicy":
                try {
                    // Trimmed and upper-cased with Locale.ROOT, so "exact" matches EXACT whatever
                    // the default locale is.
                    request.setTotalPagedResultsPolicy(CountPolicy.valueOf(value.trim().toUpperCase(Locale.ROOT)));
                } catch (IllegalArgumentException e) {
                    throw new BadRequestException("Invalid _totalPagedResultsPolicy '" + value + "'", e);
                }
                break;
            default:
                // Any other name is passed on unchanged as an additional parameter, including one
                // that only resembles a reserved name.
                request.setAdditionalParameter(name, value);
            }
        }
        return request;
    }

    /**
     * Parses a numeric parameter; a value that is not a decimal int, or is outside the int range,
     * becomes a 400 that names the parameter.
     */
    private static int integer(String name, String value) throws BadRequestException {
        try {
            // Surrounding spaces are allowed and a sign is accepted, so " -5 " gives -5.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new BadRequestException("Invalid " + name + " '" + value + "': not an integer", e);
        }
    }
}
