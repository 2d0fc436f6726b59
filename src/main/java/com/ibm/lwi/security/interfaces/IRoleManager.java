/*
 * Declares the queries a user registry answers. These cover user and group names, optionally
 * narrowed by a filter string, membership in both directions, the subgroups of a group, details of
 * one entry, and an administrator check.
 */
package com.ibm.lwi.security.interfaces;

import com.ibm.lwi.security.exceptions.ConnectionFailedException;
import com.ibm.lwi.security.exceptions.OperationFailedException;

/**
 * Lists the users and groups of a user registry and resolves their membership.
 */
public interface IRoleManager {

    /**
     * The exceptions in these throws clauses are unchecked, so callers are not forced to catch
     * them.
     */
    String[] getUsers() throws OperationFailedException;

    String[] getUsers(String filter);

    String[] getGroups();

    String[] getGroups(String filter);

    String[] getGroupsByUser(String userName);

    String[] getGroupsByUser(String userName, boolean includeNested) throws OperationFailedException;

    String[] getUsersByGroup(String groupName, boolean includeNested) throws OperationFailedException;

    String[] getGroupsByGroup(String groupName);

    IUserInfo getUserInfo(String username) throws OperationFailedException;

    IGroupInfo getGroupInfo(String groupname) throws ConnectionFailedException;

    boolean isUserAdministrator(String username);
}
