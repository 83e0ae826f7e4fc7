/*
 * Stored service-trust token; toBuilder lets callers copy it with fields changed.
 */
package org.talleto.servicetrust;

import lombok.Builder;

@Builder(toBuilder = true)
public record ServiceTrustToken(
   String accessToken,
   String baseUrl,
   String exchangeUrl,
   long expirationInMillis,
   long lastRefreshDateMillis,
   String tokenId,
   String tokenType,
   String scope
) {
}
