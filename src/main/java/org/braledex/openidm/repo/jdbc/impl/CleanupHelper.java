package org.braledex.openidm.repo.jdbc.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closes JDBC resources without letting a failure to close hide the outcome of the work done.
 */
public final class CleanupHelper {

    private static final Logger logger = LoggerFactory.getLogger(CleanupHelper.class);

    private CleanupHelper() {
    }

    /**
     * Closes the resource, if any; a failure is logged and swallowed.
     *
     * @param resource a connection, statement or result set, or null
     */
    public static void loggedClose(AutoCloseable resource) {
        if (resource == null) {
            return;
        }
        // A null resource is allowed, so a finally block can close whatever was opened before a
        // failure.
        try {
            resource.close();
        } catch (Exception e) {
            // Only a warning, so a close failure never replaces the result or exception of the
            // work itself.
            logger.warn("Failure closing {}", resource.getClass().getName(), e);
        }
    }
}
