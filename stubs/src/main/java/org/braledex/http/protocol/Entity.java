// Stand-in for the maker's library org.braledex.http: only the members this program calls.
package org.braledex.http.protocol;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.braledex.json.JsonValue;

/**
 * The body of an HTTP message, held in memory as bytes.
 */
public final class Entity implements Closeable {

    static final ObjectMapper MAPPER = new ObjectMapper();

    private final Message<?> message;
    private byte[] bytes = new byte[0];

    Entity(Message<?> message) {
        this.message = message;
    }

    /**
     * Sets the body from an object: {@code null} empties it, a byte array or string is taken as is, an input stream
     * is read fully, and anything else (maps, lists, {@link JsonValue}s, numbers, booleans) is written as JSON.
     *
     * @param value the body
     */
    public void setRawContentOrJson(Object value) {
        if (value == null) {
            setBytes(null);
        } else if (value instanceof byte[]) {
            setBytes((byte[]) value);
        } else if (value instanceof String) {
            setString((String) value);
        } else if (value instanceof InputStream) {
            try (InputStream in = (InputStream) value) {
                setBytes(in.readAllBytes());
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot read entity stream", e);
            }
        } else {
            setJson(value);
        }
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public void setBytes(byte[] value) {
        bytes = value == null ? new byte[0] : value.clone();
    }

    /**
     * Returns the body as text, decoded with the charset of the Content-Type header (UTF-8 by default).
     *
     * @return the body text
     */
    public String getString() {
        return new String(bytes, charset());
    }

    public void setString(String value) {
        bytes = value == null ? new byte[0] : value.getBytes(charset());
        if (value != null && !message.getHeaders().containsKey("Content-Type")) {
            message.getHeaders().put("Content-Type", "text/plain; charset=UTF-8");
        }
    }

    /**
     * Parses the body as JSON.
     *
     * @return the JSON content as maps, lists and primitives; {@code null} if the body is empty
     * @throws IOException if the body is not JSON
     */
    public Object getJson() throws IOException {
        if (isRawContentEmpty()) {
            return null;
        }
        return MAPPER.readValue(bytes, Object.class);
    }

    /**
     * Writes the body as JSON and sets a JSON Content-Type.
     *
     * @param value the JSON content (plain objects or {@link JsonValue}s)
     */
    public void setJson(Object value) {
        try {
            bytes = MAPPER.writeValueAsBytes(plain(value));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot write JSON entity", e);
        }
        message.getHeaders().put("Content-Type", "application/json; charset=UTF-8");
    }

    public boolean isRawContentEmpty() {
        return bytes.length == 0;
    }

    @Override
    public void close() {
        bytes = new byte[0];
    }

    private Charset charset() {
        final String type = message.getHeaders().getFirst("Content-Type");
        if (type != null) {
            for (String part : type.split(";")) {
                final String p = part.trim();
                if (p.regionMatches(true, 0, "charset=", 0, 8)) {
                    try {
                        return Charset.forName(p.substring(8).replace("\"", "").trim());
                    } catch (RuntimeException ignored) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    /** Unwraps JsonValues, also inside maps and lists, so that Jackson writes plain JSON. */
    static Object plain(Object value) {
        if (value instanceof JsonValue) {
            return plain(((JsonValue) value).getObject());
        } else if (value instanceof Map) {
            final Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), plain(v)));
            return map;
        } else if (value instanceof List) {
            final List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) {
                list.add(plain(o));
            }
            return list;
        }
        return value;
    }

    @Override
    public String toString() {
        return getString();
    }
}
