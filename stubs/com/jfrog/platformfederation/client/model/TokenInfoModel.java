// Stand-in for the outside platform-federation client library: the members this program calls.
package com.jfrog.platformfederation.client.model;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * An access token with its expiry time.
 */
@Getter
@Builder
@ToString(exclude = "tokenValue")
public class TokenInfoModel {
    private final String tokenValue;
    private final Long expirationTimestampMs;
}
