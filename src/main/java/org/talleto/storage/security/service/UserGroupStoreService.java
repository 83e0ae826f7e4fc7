package org.talleto.storage.security.service;

import jakarta.annotation.Nullable;

import org.talleto.security.UserInfo;

/**
 * The stored users and groups and their properties.
 */
public interface UserGroupStoreService {

    /**
     * @return the user of that name, null when there is none
     */
    @Nullable
    UserInfo findUser(String username);

    /**
     * @param exactKeyMatch whether the key must match exactly (else without regard to case)
     * @return the user that has the property with that value, null when there is none
     */
    @Nullable
    UserInfo findUserByProperty(String key, String value, boolean exactKeyMatch);

    /**
     * @return true when the property was stored
     */
    boolean addUserProperty(String username, String key, String value);

    /**
     * @return true when the property was deleted
     */
    boolean deleteUserProperty(String username, String key);
}
