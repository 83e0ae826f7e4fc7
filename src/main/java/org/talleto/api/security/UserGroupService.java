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
}
