// Stand-in for the maker's library org.braledex.json: only the members this program calls.
package org.braledex.json;

/** An unchecked failure about a JSON value; its message begins with the value's pointer. */
public class JsonValueException extends JsonException {

    private static final long serialVersionUID = 1L;

    private final transient JsonValue value;

    public JsonValueException(JsonValue value, String message) {
        this(value, message, null);
    }

    public JsonValueException(JsonValue value, String message, Throwable cause) {
        super(message, cause);
        this.value = value;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (value == null || value.getPointer() == null) {
            return message;
        }
        return value.getPointer() + (message != null ? ": " + message : "");
    }
}
