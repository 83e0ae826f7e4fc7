// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.common.token;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import org.jfrog.access.token.JwtAccessToken;

/**
 * The answer to a token verification: whether the token is valid, why not, and the token (the JWT
 * behind a reference token).
 */
@Getter
@ToString
@AllArgsConstructor
public class TokenVerifyResult {
    private final boolean successful;
    private final String reason;
    private final JwtAccessToken accessToken;
}
