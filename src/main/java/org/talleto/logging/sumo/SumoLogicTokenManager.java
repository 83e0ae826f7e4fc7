/*
 * Declares per-customer handling of Sumo Logic access and refresh tokens: reading each, replacing
 * both or just the access token, and revoking one customer's tokens or every stored token.
 */
package org.talleto.logging.sumo;

import org.talleto.sapi.common.Lock;

public interface SumoLogicTokenManager {

    String getRefreshToken(String customerId);

    String getAccessToken(String customerId);

    @Lock
    void updateTokens(String customerId, String accessToken, String refreshToken);

    void updateAccessToken(String customerId, String accessToken);

    @Lock
    void revokeTokens(String customerId);

    void revokeAccessToken(String customerId);

    /**
     * Delete all stored tokens.
     */
    @Lock
    void revokeAllTokens();
}
