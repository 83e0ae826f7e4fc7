// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.auth;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The answer to a login: whether it succeeded, the principal, the reason of a refusal and, for a UI
 * login, the session cookie as JSON.
 */
@Getter
@ToString(exclude = "cookie")
@AllArgsConstructor
public class LoginResult {
    private final boolean successful;
    private final AccessPrincipal principal;
    private final String reason;
    private final String cookie;
}
