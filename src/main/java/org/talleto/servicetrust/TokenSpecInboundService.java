package org.talleto.servicetrust;

import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.NotImplementedException;
import org.talleto.api.security.access.TokenSpec;
import org.jfrog.access.common.ServiceId;

/**
 * Builds the token specs issued by this instance to a remote instance that pairs with it.
 */
public interface TokenSpecInboundService {

    /**
     * Creates a token specification for a pairing token.
     *
     * @param tokenData The token data.
     * @param trust The service trust.
     * @param urls The service trust URLs.
     * @return The token specification.
     */
    TokenSpec createPairingTokenSpec(@NonNull ServiceTrustTokenData tokenData, @NonNull ServiceTrust trust,
                                     @NonNull ServiceTrustUrls urls);

    /**
     * Creates a token specification for a master token.
     *
     * @param tokenData The service trust token data.
     * @param useCasePath The use case path.
     * @param urls The service trust URLs.
     * @return The token specification.
     */
    TokenSpec createMasterTokenSpec(ServiceTrustTokenData tokenData, String useCasePath, ServiceTrustUrls urls);

    /**
     * Creates a required internal scope based on the given use case path.
     *
     * @param useCasePath The use case path.
     * @return The required internal scope.
     */
    default @NonNull String createRequiredInternalScope(@NonNull String useCasePath) {
        // This default always prepends the prefix, even if it is already there: "internal:x"
        // becomes "internal:internal:x". TokenSpecServiceInboundBase overrides it to avoid that.
        return ServiceTrustService.INTERNAL_SCOPE_PREFIX + useCasePath;
    }

    /**
     * Creates a token specification for an exchange token.
     *
     * @param artifactoryServiceId The service ID of the Artifactory instance.
     * @param useCasePath The use case path.
     * @return The token specification.
     */
    TokenSpec createExchangeTokenSpec(ServiceId artifactoryServiceId, String useCasePath);

    /**
     * Deletes the authentication token for the specified base URL.
     * Default implementation is not implemented.
     *
     * @param baseUrl The base URL.
     */
    default void deleteAuthenticationToken(String baseUrl) {
        // Every call fails unless an implementation overrides this, as does
        // getAuthenticationToken.
        throw new NotImplementedException();
    }

    /**
     * Retrieves the authentication token for the specified base URL.
     * Default implementation is not implemented.
     *
     * @param baseUrl The base URL.
     * @return An optional containing the authentication token.
     */
    default Optional<String> getAuthenticationToken(String baseUrl) {
        throw new NotImplementedException();
    }

    /**
     * Determines whether forced unpairing is allowed.
     *
     * @return `true` if forced unpairing is allowed, `false` otherwise.
     */
    default boolean isForcedUnpairingAllowed() {
        // Forced unpairing is refused unless an implementation returns true.
        return false;
    }
}
