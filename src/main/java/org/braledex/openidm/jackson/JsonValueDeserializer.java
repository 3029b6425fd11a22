/*
 * Lets Jackson read any JSON into a JsonValue: deserialize reads the input as a plain Object tree
 * and wraps it, and a JSON null becomes a JsonValue wrapping null instead of a null reference.
 */
package org.braledex.openidm.jackson;

import java.io.IOException;

import org.braledex.json.JsonValue;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

/**
 * Reads JSON into a {@link JsonValue}.
 */
public class JsonValueDeserializer extends StdDeserializer<JsonValue> {
    private static final long serialVersionUID = 1L;

    public JsonValueDeserializer() {
        super(JsonValue.class);
    }

    @Override
    public JsonValue deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        return new JsonValue(parser.readValueAs(Object.class));
    }

    @Override
    public JsonValue getNullValue(DeserializationContext context) {
        return new JsonValue(null);
    }
}
