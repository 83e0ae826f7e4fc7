// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.auth;

import org.jfrog.access.common.PermissionScope;

/**
 * Permission checks and logins by authorization header.
 */
public interface AuthClient {

    /**
     * @param useAdvancedCache answer from the cache of earlier answers when one is there
     * @return whether the principal may do what the scope names
     */
    boolean principalCanDo(AccessPrincipal principal, PermissionScope scope, boolean useAdvancedCache);

    boolean principalCanDo(AccessPrincipal principal, PermissionScope scope);

    /**
     * Logs in with an authorization header value ("Bearer ...", "Basic ...").
     */
    LoginResult loginByAuthHeader(String authHeader);
}
