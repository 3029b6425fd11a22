package org.braledex.openidm.audit.util;

/**
 * The outcome recorded with an audit event.
 */
public enum Status {
    /**
     * The constant's name() is written as the event status, so renaming a constant changes the
     * stored text.
     */
    SUCCESS, FAILURE
}
