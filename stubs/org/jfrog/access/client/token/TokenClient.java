// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.token;

import org.jfrog.access.token.JwtAccessToken;

/**
 * Token creation and parsing.
 */
public interface TokenClient {

    TokenResponse create(TokenRequest request);

    /**
     * Reads the claims of a token value (no signature check).
     */
    JwtAccessToken parse(String tokenValue);
}
