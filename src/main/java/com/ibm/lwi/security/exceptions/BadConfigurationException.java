package com.ibm.lwi.security.exceptions;

/**
 * Thrown when the configuration of a security component is missing or invalid.
 */
public class BadConfigurationException extends RuntimeException {
    /**
     * Unchecked, so the throws clauses that name it only document it.
     */
    private static final long serialVersionUID = 1L;

    public BadConfigurationException(String message) {
        super(message);
    }

    public BadConfigurationException(Throwable cause) {
        super(cause);
    }

    public BadConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
