/*
 * A mutable holder for a group's description, unique identifier, registered name and scope, filled
 * through setters and read through the IGroupInfo getters.
 */
package com.ibm.lwi.security.impl;

import com.ibm.lwi.security.interfaces.IGroupInfo;

/**
 * Holds what a role manager found about a group.
 */
public class GroupInfoImpl implements IGroupInfo {

    /**
     * All four fields start as null and are never checked or given defaults here, so readers must
     * expect null for anything not set.
     */
    private String description;
    private String uniqueIdentifier;
    private String registeredName;
    private Scope scope;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
    }

    public String getRegisteredName() {
        return registeredName;
    }

    public void setRegisteredName(String registeredName) {
        this.registeredName = registeredName;
    }

    public Scope getScope() {
        return scope;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }
}
