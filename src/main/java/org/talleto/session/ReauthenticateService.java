/*
 * Declares one method that maps a username and realm to a SimpleUser.
 */
package org.talleto.session;

import org.talleto.security.SimpleUser;

public interface ReauthenticateService {
    SimpleUser reauthenticateByRealm(String username, String realm);
}
