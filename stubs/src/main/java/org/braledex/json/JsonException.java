// Stand-in for the maker's library org.braledex.json: only the members this program calls.
package org.braledex.json;

/** An unchecked failure while handling JSON. */
public class JsonException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
