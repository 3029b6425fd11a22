/*
 * Unchecked exception raised by the JSON configuration reader when a configuration's stored text
 * is not a usable JSON object.
 */
package org.braledex.openidm.config.enhanced;

/**
 * Thrown when a configuration is not valid.
 */
public class InvalidException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidException(String message) {
        super(message);
    }

    public InvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}
