// Stand-in for the maker's library org.braledex.secrets: only the members this program calls.
package org.braledex.secrets;

/**
 * Thrown when no (valid) secret is found for a purpose or name.
 */
public class NoSuchSecretException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSuchSecretException(String message) {
        super(message);
    }

    public NoSuchSecretException(String message, Throwable cause) {
        super(message, cause);
    }
}
