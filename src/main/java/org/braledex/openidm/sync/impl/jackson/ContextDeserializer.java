/*
 * Turns the JSON form of a request context back into a context object, as the read side of the
 * context serializer.
 */
package org.braledex.openidm.sync.impl.jackson;

import java.io.IOException;

import org.braledex.json.JsonValue;
import org.braledex.openidm.util.ContextUtil;
import org.braledex.services.context.Context;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

/**
 * Rebuilds a context chain written by {@link ContextSerializer}.
 *
 * @param <T> the type of context
 */
public class ContextDeserializer<T extends Context> extends StdDeserializer<T> {
    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unchecked")
    public ContextDeserializer() {
        // The double cast hands the raw Context class to the superclass as T, because a generic
        // class literal cannot be written.
        super((Class<T>) (Class<?>) Context.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // Reads the whole value as plain maps and lists, wraps it in a JsonValue and lets the
        // context helper rebuild the chain with this class's loader; a chain that cannot be
        // rebuilt fails there with IllegalArgumentException.
        return (T) ContextUtil.createContextFrom(new JsonValue(parser.readValueAs(Object.class)),
                ContextDeserializer.class.getClassLoader());
    }
}
