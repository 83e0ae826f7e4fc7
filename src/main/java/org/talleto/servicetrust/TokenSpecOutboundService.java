package org.talleto.servicetrust;

import java.util.Collection;

import org.apache.commons.lang3.NotImplementedException;
import org.jfrog.access.token.JwtAccessToken;

/**
 * Stores and updates master token data received from a remote instance and builds the exchange
 * requests sent to it.
 */
public interface TokenSpecOutboundService {

    /**
     * Stores the master token data based on the provided exchange token response and token extension.
     *
     * @param etr    The exchange token response.
     * @param token  The token extension.
     */
    void storeMasterTokenData(ExchangeTokenResponse etr, TokenExtension token);

    /**
     * Updates the master token data based on the provided exchange token response.
     *
     * @param etr  The exchange token response.
     */
    void updateMasterTokenData(ExchangeTokenResponse etr);

    /**
     * Creates an exchange token request based on the provided subject and JWT access token.
     *
     * @param subject  The subject for the token request.
     * @param token    The JWT access token.
     * @return The exchange token request.
     */
    ExchangeTokenRequest createExchangeTokenRequest(String subject, JwtAccessToken token);

    /**
     * Creates a master token exchange refresh request based on the provided master token.
     *
     * @param masterToken  The master token.
     * @return The exchange token request.
     */
    ExchangeTokenRequest createMasterTokenExchangeRefreshRequest(String masterToken);

    /**
     * Creates a scoped token exchange request with the provided subject and scopes.
     *
     * @param subject  The subject for the token request.
     * @param scopes   The scopes for the token request.
     * @return The exchange token request.
     */
    ExchangeTokenRequest createScopedTokenExchangeRequest(String subject, String... scopes);

    /**
     * Retrieves a list of paired instances.
     *
     * @return A list of paired instances.
     * @throws NotImplementedException by default.
     */
    default Collection<ServiceTrustToken> getPairedInstances() {
        // There is no empty fallback: callers get NotImplementedException unless the
        // implementation overrides this.
        throw new NotImplementedException();
    }
}
