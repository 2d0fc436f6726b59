package com.ibm.lwi.security.exceptions;

/**
 * Thrown when a security component cannot reach or talk to its directory.
 */
public class ConnectionFailedException extends RuntimeException {
    /**
     * Unchecked, so a lost directory connection passes through callers undeclared.
     */
    private static final long serialVersionUID = 1L;

    public ConnectionFailedException(String message) {
        super(message);
    }

    public ConnectionFailedException(Throwable cause) {
        super(cause);
    }

    public ConnectionFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
