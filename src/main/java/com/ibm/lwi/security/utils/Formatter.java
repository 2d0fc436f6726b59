package com.ibm.lwi.security.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Formats the messages of a resource bundle with their arguments.
 */
public class Formatter {

    private final ResourceBundle bundle;

    public Formatter(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * @param key - the message key in the bundle
     * @param args - the values of the message's {0}, {1}, ... placeholders
     * @return the formatted message
     */
    public String getString(String key, Object... args) {
        // MessageFormat treats a single quote as an escape, so a bundle text needs '' to show one;
        // an unknown key throws MissingResourceException.
        return MessageFormat.format(bundle.getString(key), args);
    }
}
