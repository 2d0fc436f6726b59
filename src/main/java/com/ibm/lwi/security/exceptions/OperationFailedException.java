/*
 * An unchecked exception that a security component throws when an operation fails, built from a
 * message, a cause, or both.
 */
package com.ibm.lwi.security.exceptions;

/**
 * Thrown when an operation of a security component fails.
 */
public class OperationFailedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public OperationFailedException(String message) {
        super(message);
    }

    public OperationFailedException(Throwable cause) {
        super(cause);
    }

    public OperationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
