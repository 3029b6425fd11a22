package org.braledex.openidm.upgrade.impl;

/**
 * Exception thrown when the program has been invoked with invalid arguments
 * 
 */
public class InvalidArgsException extends Exception {

    /**
     * Fixed serial version, so serialized instances stay compatible while the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    public InvalidArgsException() {
    }

    public InvalidArgsException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying cause attached so its stack trace is reported with this one.
     */
    public InvalidArgsException(String msg, Throwable ex) {
        super(msg, ex);
    }

}
