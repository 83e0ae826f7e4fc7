package org.talleto.security;

/**
 * A group of users.
 */
public interface GroupInfo {

    String getGroupName();

    /**
     * @return whether the group's members are administrators
     */
    boolean isAdminPrivileges();
}
