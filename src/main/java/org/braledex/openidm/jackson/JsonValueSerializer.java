/*
 * Lets Jackson write a JsonValue: serialize unwraps the held object and passes it to the
 * provider's default serializer, so the output is the JSON of the wrapped maps, lists and scalars
 * themselves.
 */
package org.braledex.openidm.jackson;

import java.io.IOException;

import org.braledex.json.JsonValue;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

/**
 * Writes a {@link JsonValue} as the JSON it holds.
 */
public class JsonValueSerializer extends StdSerializer<JsonValue> {
    private static final long serialVersionUID = 1L;

    public JsonValueSerializer() {
        super(JsonValue.class);
    }

    @Override
    public void serialize(JsonValue value, JsonGenerator generator, SerializerProvider provider) throws IOException {
        provider.defaultSerializeValue(value.getObject(), generator);
    }
}
