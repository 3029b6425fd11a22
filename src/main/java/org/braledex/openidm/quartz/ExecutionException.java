/*
 * Checked exception that ScheduledService methods throw when a run or its audit fails, with a
 * message and an optional cause.
 */
package org.braledex.openidm.quartz;

/**
 * A scheduled service failed to run.
 */
public class ExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExecutionException(String message) {
        super(message);
    }

    public ExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
