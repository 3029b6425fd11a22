// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.util.Function;
import org.braledex.util.query.QueryFilter;

/** Conversions of JSON values to resource types, for {@code JsonValue.as(...)}. A JSON null gives null. */
public final class JsonValueFunctions {

    private JsonValueFunctions() {
    }

    /** Returns the conversion of a JSON string to a {@link ResourcePath}. */
    public static Function<JsonValue, ResourcePath, JsonValueException> resourcePath() {
        return value -> {
            if (value.isNull()) {
                return null;
            }
            if (!value.isString()) {
                throw new JsonValueException(value, "Expecting a resource path string");
            }
            try {
                return ResourcePath.valueOf(value.asString());
            } catch (IllegalArgumentException e) {
                throw new JsonValueException(value, "Bad resource path: " + e.getMessage(), e);
            }
        };
    }

    /** Returns the conversion of a JSON string to a query filter, parsed by {@link QueryFilters#parse(String)}. */
    public static Function<JsonValue, QueryFilter<JsonPointer>, JsonValueException> queryFilter() {
        return value -> {
            if (value.isNull()) {
                return null;
            }
            if (!value.isString()) {
                throw new JsonValueException(value, "Expecting a query filter string");
            }
            try {
                return QueryFilters.parse(value.asString());
            } catch (IllegalArgumentException e) {
                throw new JsonValueException(value, "Bad query filter: " + e.getMessage(), e);
            }
        };
    }
}
