package com.ibm.lwi.security.interfaces;

/**
 * What a user registry knows about a group.
 */
public interface IGroupInfo {

    /**
     * The registry a group comes from.
     */
    enum Scope {
        /**
         * The only value, so any non-null group scope is this one.
         */
        GROUP_SCOPE_LDAP
    }

    String getDescription();

    String getUniqueIdentifier();

    String getRegisteredName();

    Scope getScope();
}
