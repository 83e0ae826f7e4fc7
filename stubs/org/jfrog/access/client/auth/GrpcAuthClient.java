// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.auth;

/**
 * Logins by user name and password (or token, or API key, in the password place).
 */
public interface GrpcAuthClient {

    /**
     * A login from the UI: the result carries the session cookie.
     */
    LoginResult uiLogin(String username, String password);

    /**
     * A login with a password, an access token or an API key in the password place; the user name
     * may be blank for a token.
     */
    LoginResult authenticate(String username, String password);
}
