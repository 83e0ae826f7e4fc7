package org.talleto.api.security;

import org.talleto.security.UserInfo;

/**
 * Users and groups of the program.
 */
public interface UserGroupService {

    /**
     * @return the user of the current authentication (the anonymous user when there is none)
     */
    UserInfo currentUser();

    /**
     * @param errorOnAbsence throw {@link org.springframework.security.core.userdetails.UsernameNotFoundException}
     *                       instead of answering null when there is no such user
     */
    UserInfo findUser(String username, boolean errorOnAbsence);

    /**
     * @return the user of that name; a missing one is created for an outside sign-in (without a
     * password), or only made up for this login when it is to stay transient
     */
    UserInfo findOrCreateExternalAuthUser(String username, boolean transientUser, boolean updatableProfile);

    /**
     * Keeps a token for the user as a user property under the key.
     */
    void createPropsToken(String username, String key, String value);
}
