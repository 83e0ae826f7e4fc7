package org.talleto.descriptor.authentication;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A token this instance keeps to call a paired instance: the token (encrypted), its id, type and
 * scopes, the paired instance's base and exchange URLs, its expiry and when it was last
 * refreshed.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class AuthenticationToken {
    private String accessToken;
    private String tokenId;
    private String tokenType;
    private String scope;
    private String baseUrl;
    private String exchangeUrl;
    private long expirationInMillis;
    private long lastRefreshDateMillis;
}
