package org.braledex.openidm.util;

import java.util.Optional;

import org.braledex.json.JsonValue;
import org.braledex.util.Function;
import org.braledex.util.promise.NeverThrowsException;

/**
 * Functions to use with {@link JsonValue#as(Function)}.
 */
public final class JsonValueFunctions {

    private JsonValueFunctions() {
    }

    /**
     * Returns a function that gives the value itself, or empty when it wraps null.
     *
     * @return the function
     */
    public static Function<JsonValue, Optional<JsonValue>, NeverThrowsException> optional() {
        // The value itself must not be Java null. Only JSON null gives empty; any other value,
        // even an empty object, is kept.
        return value -> value.isNull() ? Optional.empty() : Optional.of(value);
    }
}
