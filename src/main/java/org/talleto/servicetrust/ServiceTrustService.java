package org.talleto.servicetrust;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.talleto.spring.ReloadableBean;

/**
 * This service pairs instances with trust and exchanges tokens between them.
 */
public interface ServiceTrustService  extends ReloadableBean {

    /**
     * These are in seconds: pairing is 300, master is 31,536,000 (365 days) and exchange is 3,600.
     */
    long DEFAULT_PAIRING_TOKEN_EXPIRATION_TIME_IN_SECS = TimeUnit.MINUTES.toSeconds(5);
    long DEFAULT_MASTER_TOKEN_EXPIRATION_TIME_IN_SECS = TimeUnit.DAYS.toSeconds(365);
    long DEFAULT_EXCHANGE_TOKEN_EXPIRATION_TIME_IN_SECS = TimeUnit.HOURS.toSeconds(1);

    /**
     * matches() strips this prefix and createRequiredInternalScope prepends it, so both rely on
     * this exact value.
     */
    String INTERNAL_SCOPE_PREFIX = "internal:";
    String INTERNAL_APPLIED_PERMISSIONS_SERVICE_PREFIX = "internal:applied-permissions/service/";
    String INTERNAL_APPLIED_PERMISSIONS_SERVICE_POSTFIX = ":*";
    /**
     * getSimpleScope strips these two literals instead of the constants, so changing either value
     * here means changing it there too.
     */
    String INTERNAL_SERVICE_TRUST_PAIRING_SCOPE_PREFIX = "internal:service-trust/pairing/";
    String INTERNAL_SERVICE_TRUST_PAIRING_SCOPE_POSTFIX = ":x";
    /**
     * For example, "distribution" yields "internal:service-trust/pairing/distribution:x".
     */
    String PAIRING_SCOPE_PATTERN = INTERNAL_SERVICE_TRUST_PAIRING_SCOPE_PREFIX + "%s" + INTERNAL_SERVICE_TRUST_PAIRING_SCOPE_POSTFIX;
    /**
     * For example, "distribution" yields "internal:applied-permissions/service/distribution:*".
     */
    String APPLIED_PERMISSIONS_SERVICE_PATTERN = INTERNAL_APPLIED_PERMISSIONS_SERVICE_PREFIX + "%s" + INTERNAL_APPLIED_PERMISSIONS_SERVICE_POSTFIX;


    /**
     * @param useCaseData Based on the use case data provided an access token JWT is generated. The JWT can be used for
     *                    pairing with a remote instance. If pairing is successful the token and its derivatives (eg the
     *                    master token) can be used by this instance to access the remote instance.
     *
     * @return An access token granting a remote instance all privileges at the remote instance to create an access
     * token with the scopes and audiences specified in the spec. If trust is granted the remote instance stores all
     * tokens with these privileges and uses the exchange URL to derive the desired token if needed.
     */
    String getPairingToken(ServiceTrustUseCaseData useCaseData, ServiceTrustUrls serviceTrustUrls);


    /**
     * Pairs with a remote instance to enable the local instance to create tokens on its behalf and that enable access
     * to the remote instance.
     * @param useCase use case of the pairing
     * @param token pairing token
     * @throws IOException error creating token with remote instance
     */
    void pairToken(ServiceTrustUseCase useCase, String token) throws IOException;

    /**
     * On the remote instance the pairing token is checked and if the RSA pair is correct an to subject and context
     * mapped access token is returned. The access token can be used to re sign access tokens prepared on behalf of the
     * access token subject.
     * <p>
     * The request contains an artifactory identifier which is used to ignore an incoming pairing token issued from
     * the local instance.
     *
     * @param request An exchange token request containing a pairing token with the required RSA info and subject
     *                and a local service id that is separate from the artifactory id in the JPD.
     * @return A scoped token with the scopes of the original pairing token data.
     */
    ExchangeTokenResponse exchangePairingToken(ExchangeTokenRequest request);


    /**
     * @param explicitUseCasePath Use cases  may expose a path based route (eg /artifactory/api/service-trust/... for artifactory-cold)
     *                            Requests may be routed to a Federation endpoint based on the path.
     * @return Use Case that matches the path
     */
    Optional<ServiceTrustUseCase> findUseCase(String explicitUseCasePath);

    /**
     * On the source instance the master token used to create derivatives is refreshed
     * @param useCase use case
     * @param baseUrl base URL of the remote instance
     * @throws IOException error creating token with remote instance
     */
    void refreshMasterToken(ServiceTrustUseCase useCase, String baseUrl, String artifactoryId) throws IOException;

    /**
     * On the source instance an exchange token is created using the master token to create the only derivate of the
     * master a scoped token.
     * @param useCase of new scoped token
     * @param scope of new scoped token
     * @param baseUrl of subjects of new scoped token
     * @return scoped token
     * @throws IOException creating token with remote instance
     */
    ExchangeTokenResponse exchangeMasterToken( ServiceTrustUseCase useCase, String scope, String baseUrl, String... subjectScopes) throws IOException;

    Collection<ServiceTrustToken> getPairingTokenList(String useCase, String baseUrl);

    void unpairToken(ServiceTrustUseCase useCase, String baseUrl, String artifactoryId, boolean masterTokenToken);

    boolean revokeToken(String baseUrl);
}
