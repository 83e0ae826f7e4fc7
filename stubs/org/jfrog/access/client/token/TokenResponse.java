// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.token;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A created token: its id, its value, its life time in seconds and its scopes (space separated).
 */
@Getter
@AllArgsConstructor
@ToString(exclude = "tokenValue")
public class TokenResponse {
    private final String tokenId;
    private final String tokenValue;
    private final Long expiresIn;
    private final String scope;
}
