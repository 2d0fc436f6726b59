/*
 * A mutable holder for what is known about a user: name, contact numbers, e-mail, description,
 * icon, unique identifier, registered name and scope. A role manager fills it through the setters,
 * and callers read it through the IUserInfo getters. Each setter stores its argument unchanged,
 * with no validation or conversion.
 */
package com.ibm.lwi.security.impl;

import com.ibm.lwi.security.interfaces.IUserInfo;

import java.awt.Image;

/**
 * Holds what a role manager found about a user.
 */
public class UserInfoImpl implements IUserInfo {

    /**
     * Every field starts as null and is never defaulted, so a reader must expect null for any
     * attribute that was not set.
     */
    private String fullName;
    private String email;
    private String description;
    private String phoneNumber;
    private String mobilePhoneNumber;
    private String pagerNumber;
    /**
     * The setter stores the caller's Image reference, and the getter returns that same object
     * without copying it.
     */
    private Image icon;
    private String uniqueIdentifier;
    private String registeredName;
    /**
     * Stays null until setScope is called, even though the enum has only one constant.
     */
    private Scope scope;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    public String getPagerNumber() {
        return pagerNumber;
    }

    public void setPagerNumber(String pagerNumber) {
        this.pagerNumber = pagerNumber;
    }

    public Image getIcon() {
        return icon;
    }

    public void setIcon(Image icon) {
        this.icon = icon;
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
