package com.ibm.lwi.security.ldap.parsing;

/**
 * Thrown when an LDAP string filter is malformed.
 */
public class FilterParsingException extends Exception {
    private static final long serialVersionUID = 1L;

    public FilterParsingException(String message) {
        super(message);
    }
}
