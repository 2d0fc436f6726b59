package com.ibm.lwi.security.interfaces;

import java.awt.Image;

/**
 * What a user registry knows about a user.
 */
public interface IUserInfo {

    /**
     * The registry a user comes from.
     */
    enum Scope {
        /**
         * The only value, so any non-null user scope is this one.
         */
        USER_SCOPE_LDAP
    }

    String getFullName();

    String getEmail();

    String getDescription();

    String getPhoneNumber();

    String getMobilePhoneNumber();

    String getPagerNumber();

    /**
     * An AWT Image, whose width and height may read -1 until it has loaded.
     */
    Image getIcon();

    String getUniqueIdentifier();

    String getRegisteredName();

    Scope getScope();
}
