package org.braledex.openidm.secrets.config;

/**
 * The secrets configuration cannot be read, or names stores or secrets that cannot be had.
 */
public class SecretsConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message what went wrong
     */
    public SecretsConfigurationException(String message) {
        // Unchecked, so activate, putSecret and removeSecret throw it without declaring it.
        super(message);
    }
}
