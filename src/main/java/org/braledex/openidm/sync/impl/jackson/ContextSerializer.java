package org.braledex.openidm.sync.impl.jackson;

import java.io.IOException;

import org.braledex.services.context.Context;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

/**
 * Writes a context chain as the JSON its {@link Context#toJsonValue()} gives, so that it can be read back by
 * {@link ContextDeserializer}.
 *
 * @param <T> the type of context
 */
public class ContextSerializer<T extends Context> extends StdSerializer<T> {
    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unchecked")
    public ContextSerializer() {
        // The same generic cast as the deserializer, so that one serializer covers every Context
        // subtype.
        super((Class<T>) (Class<?>) Context.class);
    }

    @Override
    public void serialize(T context, JsonGenerator generator, SerializerProvider provider) throws IOException {
        // The provider writes the plain maps and lists behind the JsonValue, which is what the
        // deserializer reads back.
        provider.defaultSerializeValue(context.toJsonValue().getObject(), generator);
    }
}
