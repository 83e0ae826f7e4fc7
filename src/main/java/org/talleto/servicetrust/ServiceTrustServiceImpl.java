/*
 * Brokers token-based trust between this instance and a remote one over HTTP, dispatching each use
 * case to its own inbound or outbound token spec service. On the outbound side it creates pairing
 * tokens, trades a pairing token at the remote exchange URL for a master token and stores it, then
 * uses that master token to refresh itself or to get scoped tokens. On the inbound side it reads
 * the access token of the current request and, from its scopes and the requested target, either
 * revokes it and issues a new master token or issues an exchange token, both created while
 * authenticated as admin. Unpairing calls the remote revoke endpoint before deleting the locally
 * stored authentication token. Two lazily built HTTP clients, one without retries and one with,
 * share a lock and are discarded on shutdown or on a proxy reload so the next call rebuilds them
 * with the current proxy.
 */
package org.talleto.servicetrust;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.metrics.FeatureAdoptionAction;
import org.talleto.api.metrics.FeatureAdoptionFeature;
import org.talleto.api.security.SecurityService;
import org.talleto.api.security.access.CreatedTokenInfo;
import org.talleto.api.security.access.TokenNotFoundException;
import org.talleto.api.security.access.TokenSpec;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.config.CentralConfigKey;
import org.talleto.config.InternalCentralConfigService;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.exception.http.BadRequestException;
import org.talleto.metrics.framework.adoption.FeatureAdoptionService;
import org.talleto.metrics.framework.adoption.federated.FederatedRepoLabels;
import org.talleto.security.AuthenticationHelper;
import org.talleto.security.access.AccessService;
import org.talleto.security.access.AccessTokenAuthentication;
import org.talleto.servicetrust.cold.ArtifactoryColdTokenSpecService;
import org.talleto.servicetrust.distribution.DistributionTokenSpecService;
import org.talleto.servicetrust.federation.FederatedRepositoryTokenSpecService;
import org.talleto.servicetrust.federation.UnidirectionalFederationTokenSpecService;
import org.talleto.spring.Reloadable;
import org.talleto.util.HttpClientConfigurator;
import org.jfrog.access.common.ServiceId;
import org.jfrog.access.common.SubjectFQN;
import org.jfrog.access.token.JwtAccessToken;
import org.jfrog.access.token.JwtAccessTokenImpl;
import org.jfrog.common.JsonUtils;
import org.jfrog.common.config.diff.DataDiff;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

import static org.talleto.common.ConstantValues.serviceTrustHttpRequestMaxRetries;
import static org.talleto.common.crypto.CryptoHelper.decryptIfNeeded;
import static org.talleto.logging.throttle.LogThrottleMarker.getInstance;
import static org.talleto.servicetrust.ServiceTrustUseCase.ARTIFACTORY_COLD;
import static org.talleto.servicetrust.ServiceTrustUseCase.ARTIFACTORY_COLD_WITH_NAMESPACE;
import static org.talleto.servicetrust.ServiceTrustUseCase.DISTRIBUTION;
import static org.talleto.servicetrust.ServiceTrustUseCase.FEDERATED_REPO;
import static org.talleto.servicetrust.ServiceTrustUseCase.FEDERATED_REPO_READ;

/**
 * This service is responsible for managing the Service Trust use cases:
 * <ul>
 *     <li>Initiating the exchange from the source (e.g. Artifactory Edge) and generating a pairing token</li>
 *     <li>Exchange the pairing token to a master token on the source (e.g. Artifactory Edge)</li>
 *     <li>Exchange the master token for a scoped token for a particular use case</li>
 *     <li>Refresh the master token</li>
 *     <li>Revoking an exchange token on the target (e.g. Artifactory Cloud)</li>
 *     <li>Unpair the master token on the source (e.g. Artifactory Edge).</li>
 * </ul>
 */
@Slf4j
@Service
@Reloadable(beanClass = ServiceTrustService.class, initAfter = InternalCentralConfigService.class, listenOn = CentralConfigKey.proxies)
public class ServiceTrustServiceImpl implements ServiceTrustService {

    /**
     * Socket and connection timeouts applied to both HTTP clients in initHttpClient and
     * initHttpClientWithRetry.
     */
    private static final int SOCKET_TIMEOUT = 15000;
    private static final int CONNECTION_TIMEOUT = 1500;
    /**
     * Prefix for the Authorization header value; the trailing space separates the scheme from the
     * token.
     */
    private static final String BEARER = "Bearer ";
    private static final String ERROR_EXCHANGING_TOKEN = "Error exchanging token";
    /**
     * Package-private; thrown by executeTokenExchangeRequest whenever sending the request, reading
     * the response or closing it raises an IOException.
     */
    final static String ERROR_EXCHANGING_TOKEN_NETWORK_FAILURE = ERROR_EXCHANGING_TOKEN
            + " due to network failure";
    /**
     * Thrown by executeTokenExchangeRequest when the remote answers 503, before the generic status
     * handling runs.
     */
    final static String ERROR_EXCHANGING_TOKEN_MEMBER_NOT_READY = ERROR_EXCHANGING_TOKEN
            + ": the remote member is not ready yet";
    /**
     * The %s receives the HTTP status code, so a 401 reply yields "...unacceptable http status
     * code from target server 401".
     */
    private static final String ERROR_EXCHANGING_TOKEN_WITH_REASON = ERROR_EXCHANGING_TOKEN
            + ": unacceptable http status code from target server %s";
    /**
     * Appended to the exchange error message only when the exchange URL contains "localhost".
     */
    private static final String ERROR_CUSTOM_URL = "WARNING: Custom url for a target server is not configured. It may cause pairing issues";
    /**
     * Filled with the status code in handleRevokeError; the response body is logged but not put
     * into the thrown message.
     */
    private static final String ERROR_UNPAIRING_TOKEN = "Error unpairing token: unacceptable http status code from target server %s";
    /**
     * The use cases findUseCase searches; it takes the first match in this set's iteration order,
     * which Set.of does not specify.
     */
    private static final Set<ServiceTrustUseCase> USE_CASES = Set.of(ARTIFACTORY_COLD, ARTIFACTORY_COLD_WITH_NAMESPACE,
            DISTRIBUTION, FEDERATED_REPO, FEDERATED_REPO_READ);
    private static final String USE_CASE_NOT_FOUND = "Use case %s not found";
    /**
     * DISTRIBUTION has no entry, so every outbound flow for it fails in getOutboundSpecService
     * with a ServiceTrustException. Both cold use cases share one spec service instance.
     */
    private static final Map<ServiceTrustUseCase, TokenSpecOutboundService> SPEC_OUTBOUND_SERVICES = Map.of(
            ARTIFACTORY_COLD, ArtifactoryColdTokenSpecService.ARTIFACTORY_COLD_TOKEN_SPEC_SERVICE,
            ARTIFACTORY_COLD_WITH_NAMESPACE, ArtifactoryColdTokenSpecService.ARTIFACTORY_COLD_TOKEN_SPEC_SERVICE,
            FEDERATED_REPO, FederatedRepositoryTokenSpecService.FEDERATED_REPO_TOKEN_SPEC_SERVICE,
            FEDERATED_REPO_READ, UnidirectionalFederationTokenSpecService.UNIDIRECTIONAL_FEDERATION_TOKEN_SPEC_SERVICE
    );

    /**
     * Covers all five use cases; getInboundSpecService throws for any other value.
     */
    private static final Map<ServiceTrustUseCase, TokenSpecInboundService> SPEC_INBOUND_SERVICES = Map.of(
            ARTIFACTORY_COLD, ArtifactoryColdTokenSpecService.ARTIFACTORY_COLD_TOKEN_SPEC_SERVICE,
            ARTIFACTORY_COLD_WITH_NAMESPACE, ArtifactoryColdTokenSpecService.ARTIFACTORY_COLD_TOKEN_SPEC_SERVICE,
            DISTRIBUTION, DistributionTokenSpecService.DISTRIBUTION_TOKEN_SPEC_SERVICE,
            FEDERATED_REPO, FederatedRepositoryTokenSpecService.FEDERATED_REPO_TOKEN_SPEC_SERVICE,
            FEDERATED_REPO_READ, UnidirectionalFederationTokenSpecService.UNIDIRECTIONAL_FEDERATION_TOKEN_SPEC_SERVICE
    );

    /**
     * Only these two use cases are tracked; for the rest getFeatureByUseCase returns null and
     * pairToken skips adoption tracking.
     */
    private static final Map<ServiceTrustUseCase, FeatureAdoptionFeature> FEATURE_ADOPTION_SERVICES = Map.of(
            ARTIFACTORY_COLD, FeatureAdoptionFeature.COLD_STORAGE,
            FEDERATED_REPO, FeatureAdoptionFeature.FEDERATED_REPO
    );
    public static final String ERROR_PAIRING_TOKEN_EXPIRED = "Attempt to pair instances with an expired token";
    public static final String ERROR_PAIRING_INSTANCE_WITH_ITSELF = "Attempt to pair instance with itself";
    /**
     * Guards both client fields, so lazy creation in the getters and closing in tearDownHttpClient
     * never interleave.
     */
    private final ReentrantLock httpClientLock = new ReentrantLock();
    /**
     * Null means not built yet or torn down; the matching getter rebuilds it on the next call.
     */
    private CloseableHttpClient httpClient = null;
    private CloseableHttpClient httpClientWithRetry = null;

    private AccessService accessService;
    private SecurityService securityService;
    private CentralConfigService centralConfigService;
    private FeatureAdoptionService featureAdoptionService;

    @Autowired
    public void setCentralConfigService(CentralConfigService centralConfigService) {
        this.centralConfigService = centralConfigService;
    }

    @Autowired
    public void setAccessService(AccessService accessService) {
        this.accessService = accessService;
    }

    @Autowired
    public void setFeatureAdoptionService(FeatureAdoptionService featureAdoptionService) {
        this.featureAdoptionService = featureAdoptionService;
    }

    @Autowired
    public void setSecurityService(SecurityService securityService) {
        this.securityService = securityService;
    }

    /*
     * ------------outbound flows------------
     */

    /**
     * Creates a pairing token by first building a pairing token spec from trustData and urls.
     * Pairing token spec is build using a spec which depends on the service trust use case.
     *
     * @param trustData use-case and service base url path
     * @param urls      base, pairing and exchange urls of the pairing request
     * @return the value of the created pairing token
     */
    @Override
    public String getPairingToken(ServiceTrustUseCaseData trustData, ServiceTrustUrls urls) {
        // Uses the single-argument createToken, so the token is created under the caller's own
        // authentication, unlike createToken below, which elevates to admin.
        TokenSpec pairingTokenSpec = createPairingTokenSpec(trustData, urls);
        CreatedTokenInfo tokenInfo = accessService.createToken(pairingTokenSpec);
        return tokenInfo.getTokenValue();
    }

    /**
     * Exchange the pairing token for a master token that is then used as the refresh token.
     *
     * @param useCase Defines what token is to be paired
     * @param token   The pairing token, its extension holds the exchange url
     * @throws ServiceTrustException If the token exchange with the exchange url fails for any reason
     */
    @Override
    public void pairToken(ServiceTrustUseCase useCase, String token) throws ServiceTrustException {
        // Runs on the source side with the pairing token the user supplies; no network call
        // happens until both validation steps pass.
        JwtAccessToken jwt = parseTokenValue(token);
        // Rejects an expired pairing token with a BadRequestException before anything is sent.
        assertAccessTokenNotExpired(jwt);
        // Also throws if the token's audience names this instance, and fails for DISTRIBUTION,
        // which has no outbound spec service.
        ExchangeTokenRequest exchangeTokenRequest = createExchangeTokenRequest(jwt, useCase);

        // The pairing token's JSON extension carries the remote URLs; the same extension is later
        // stored with the master token.
        TokenExtension extension = JsonUtils.getInstance().readValue(jwt.getExtension(), TokenExtension.class);
        String exchangeUrl = extension.getExchangeUrl();

        // Response contains the master token
        ExchangeTokenResponse exchangeTokenResponse = executeTokenExchangeRequest(
                exchangeUrl,
                token,
                exchangeTokenRequest);

        // Stored only after a 200 response; any failure above throws, and nothing is stored.
        storeMasterTokenData(useCase, exchangeTokenResponse, extension);

        FeatureAdoptionFeature feature = getFeatureByUseCase(useCase);
        // Null for use cases that have no adoption feature mapped.
        if(feature != null)
        {
            featureAdoptionService.trackAdoption(feature, FeatureAdoptionAction.REGISTERED, true, FederatedRepoLabels.TOKEN);
        }
    }

    private ExchangeTokenRequest createExchangeTokenRequest(JwtAccessToken jwt, ServiceTrustUseCase useCase) {

        // The audience check must run before the request is built, so a self-pairing attempt never
        // reaches the remote side.
        ServiceId artifactoryServiceId = accessService.getArtifactoryServiceId();
        assertPairingValid(jwt, artifactoryServiceId.getFormattedName());
        String subject = createTokenSubject(artifactoryServiceId);
        TokenSpecOutboundService specService = getOutboundSpecService(useCase);
        return specService.createExchangeTokenRequest(subject, jwt);
    }

    private void assertAccessTokenNotExpired(JwtAccessToken jwt) {
        // A token without an expiration time always passes. The expiration is compared with the
        // current epoch milliseconds, so an expiration of 1000 and a clock of 1001 is rejected.
        if (jwt.getExpirationTime() != null && System.currentTimeMillis() > jwt.getExpirationTime()) {
            throw new BadRequestException(ERROR_PAIRING_TOKEN_EXPIRED);
        }
    }

    private void assertPairingValid(JwtAccessToken jwt, String serviceIdName) {
        // Case-insensitive match of each audience entry against this instance's formatted service
        // id; an empty audience or no match passes silently.
        jwt.getAudience().stream()
                .filter(aud -> aud.equalsIgnoreCase(serviceIdName))
                .findFirst()
                .ifPresent(found -> {
                    throw new BadRequestException(ERROR_PAIRING_INSTANCE_WITH_ITSELF);
                });
    }

    /**
     * Delivers a new Master Token to the target
     *
     * @param serviceTrustUseCase Use case used for storing the new Master Token
     * @param exchangeUrl         Target url
     * @param masterToken         Authentication
     * @throws IOException If delivery to target fails
     */
    @Override
    public void refreshMasterToken(ServiceTrustUseCase serviceTrustUseCase, String exchangeUrl, String masterToken) throws IOException {
        // The subject is the current request token's subject if there is one, otherwise a user
        // subject built from the security context.
        ServiceId artifactoryServiceId = accessService.getArtifactoryServiceId();
        String subject = createTokenSubject(artifactoryServiceId);

        ExchangeTokenRequest exchangeTokenRequest = getOutboundSpecService(serviceTrustUseCase)
                .createMasterTokenExchangeRefreshRequest(subject);

        // Authenticated with the current master token; on success the response holds the
        // replacement master token.
        ExchangeTokenResponse exchangeTokenResponse = executeTokenExchangeRequest(exchangeUrl, masterToken, exchangeTokenRequest);

        // Overwrites the stored master token data through the use case's outbound spec service.
        updateMasterTokenData(serviceTrustUseCase, exchangeTokenResponse);
    }

    /**
     * Delivers a new Scoped Token to the target, using the Master Token.
     *
     * @param serviceTrustUseCase Use case used for the corresponding spec service
     * @param exchangeUrl         Target url
     * @param masterToken         Master Token for the authentication
     * @param scopes              Scopes passed to the scoped token exchange request
     * @return The deliver operation response
     * @throws IOException If the operation fails
     */
    @Override
    public ExchangeTokenResponse exchangeMasterToken(ServiceTrustUseCase serviceTrustUseCase, String exchangeUrl, String masterToken, String... scopes) throws IOException {
        // Same subject rules as refreshMasterToken; the scopes are passed through unchanged to the
        // spec service.
        ServiceId artifactoryServiceId = accessService.getArtifactoryServiceId();
        String subject = createTokenSubject(artifactoryServiceId);

        ExchangeTokenRequest exchangeTokenRequest = getOutboundSpecService(serviceTrustUseCase)
                .createScopedTokenExchangeRequest(subject, scopes);

        // The scoped token is returned to the caller and not stored here.
        return executeTokenExchangeRequest(exchangeUrl, masterToken, exchangeTokenRequest);
    }

    /*
     * ------------Inbound flows------------
     */
    @Override
    public Collection<ServiceTrustToken> getPairingTokenList(String useCasePath, String baseUrl) {
        // findUseCase throws for an unknown path, so orElseThrow never meets an empty Optional;
        // DISTRIBUTION still fails here because it has no outbound spec service.
        return getOutboundSpecService(findUseCase(useCasePath).orElseThrow()).getPairedInstances();
    }

    @Override
    public void unpairToken(ServiceTrustUseCase serviceTrustUseCase, String useCasePath, String baseUrl, boolean force) {

        // Runs on the side that stores the master authentication token, keyed by the remote base
        // URL.
        TokenSpecInboundService inboundSpecService = getInboundSpecService(serviceTrustUseCase);

        Optional<String> authenticationToken = inboundSpecService.getAuthenticationToken(baseUrl);
        // With no stored token the call fails before any network request, and nothing is deleted.
        if (authenticationToken.isEmpty()) {
            log.warn("Master authentication token for base url {} is not found or has already been removed", baseUrl);
            throw new ServiceTrustException("Pairing does not exist for instance");
        }
        // The stored value may be encrypted; it is decrypted before being parsed and sent as the
        // bearer credential.
        String accessToken = decryptIfNeeded(ArtifactoryHome.get(), authenticationToken.get());
        JwtAccessToken jwt = parseTokenValue(accessToken);
        TokenExtension extension = JsonUtils.getInstance().readValue(jwt.getExtension(), TokenExtension.class);
        // Builds the revoke URL from the pairing URL: ".../pairing" with use case path "abc"
        // becomes ".../revoke/abc". String.replace rewrites every occurrence of "/pairing".
        var revokeTokenUrl = extension.getPairingUrl().replace("/pairing", "/revoke/").concat(useCasePath);

        // The strict path runs unless the spec service allows forced unpairing and force is set; a
        // failed revoke here throws and keeps the local token.
        if (!inboundSpecService.isForcedUnpairingAllowed() || !force) {
            try {
                executeRevokeTokenRequest(revokeTokenUrl, accessToken);
            } catch (IOException | ServiceTrustException e) {
                var message = "Failed calling revoke token endpoint";
                log.error(message + ": '{}'", revokeTokenUrl);
                throw new ServiceTrustException(message);
            }
        } else {
            // Forced path: uses the retrying client and swallows failures, so the local token is
            // deleted even if the remote never revoked it.
            try {
                log.info("Revoking token for base url {} with force: {}", baseUrl, true);
                // executeRevokeTokenRequestWithRetries either returns true or throws, so the
                // following log line is reached only when a subclass overrides it.
                boolean revoked = executeRevokeTokenRequestWithRetries(revokeTokenUrl, accessToken);
                if (!revoked) {
                    log.info("Token for base url {} was force deleted without successful revocation.", baseUrl);
                }
            } catch (IOException | ServiceTrustException ignore) {}
        }

        // Reached only after a successful strict revoke or any forced attempt.
        inboundSpecService.deleteAuthenticationToken(baseUrl);
    }

    @Override
    public boolean revokeToken(String useCasePath) {

        // Null when the current request is not authenticated with an access token; the method then
        // returns false.
        JwtAccessToken authToken = getJwtAccessToken();

        // The use case path only has to appear as a substring of one of the token's scopes.
        if (authToken != null && authToken.hasScopeMatching(s -> s.contains(useCasePath))) {
            try {
                accessService.revokeTokenById(authToken.getTokenId());
                return true;
            } catch (TokenNotFoundException e) {
                var message = "Tried revoking token which does not exist or has already been revoked";
                log.warn(message);
                throw e;
            } catch (Exception e) {
                log.warn("Failed revoking token", e);
            }
        }

        return false;
    }

    @Nullable
    private JwtAccessToken getJwtAccessToken() {
        // Yields the token only for AccessTokenAuthentication; other authentication types and a
        // missing authentication give null.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof AccessTokenAuthentication accessToken) {
            return accessToken.getAccessToken();
        }
        return null;
    }

    /*
     * ------------service methods------------
     */

    /**
     * Exchanges the token of the current authentication. A pairing or master refresh request gets a new
     * master token, any other target gets an exchange token created for the target use case.
     *
     * @param request Details for how the token is prepared, including the target use case path
     * @return token generated using specification provided
     */
    @Override
    public ExchangeTokenResponse exchangePairingToken(ExchangeTokenRequest request) {
        // The cast throws ClassCastException if the request was not authenticated with an access
        // token.
        AccessTokenAuthentication accessTokenAuthentication = (AccessTokenAuthentication) AuthenticationHelper.getAuthentication();
        JwtAccessToken authToken = accessTokenAuthentication.getAccessToken();
        List<String> scopes = authToken.getScope();
        // A parsed token without its raw value cannot be revoked later in createNewMaster, so it
        // is rejected up front.
        String tokenValue = Optional.ofNullable(authToken.getTokenValue())
                .orElseThrow(() -> new ServiceTrustException("Token value is null"));
        return pairing(request.target(), scopes, tokenValue);
    }

    @Override
    public Optional<ServiceTrustUseCase> findUseCase(String useCasePath) throws ServiceTrustException {
        // Never returns an empty Optional: with no matching use case it throws a
        // ServiceTrustException.
        return USE_CASES.stream()
                .filter(u -> u.matches(useCasePath))
                .map(Optional::of)
                .findFirst()
                .orElseThrow(() -> new ServiceTrustException(String.format(USE_CASE_NOT_FOUND, useCasePath)));
    }

    /**
     * On the source (e.g. Artifactory Edge), the master token which is returned
     * in the exchange token response is stored for refreshing later on.
     *
     * @param exchangeTokenResponse Contains the master token
     */
    @VisibleForTesting
    void storeMasterTokenData(ServiceTrustUseCase useCase, ExchangeTokenResponse exchangeTokenResponse, TokenExtension extension) {
        // Fails for use cases without an outbound spec service, such as DISTRIBUTION.
        getOutboundSpecService(useCase).storeMasterTokenData(exchangeTokenResponse, extension);
    }

    @VisibleForTesting
    private void updateMasterTokenData(ServiceTrustUseCase serviceTrustUseCase, ExchangeTokenResponse exchangeTokenResponse) {
        getOutboundSpecService(serviceTrustUseCase).updateMasterTokenData(exchangeTokenResponse);
    }

    @VisibleForTesting
    JwtAccessToken parseTokenValue(String token) {
        // Kept as an instance method so tests can substitute parsing.
        return JwtAccessTokenImpl.parseTokenValue(token);
    }

    @VisibleForTesting
    ExchangeTokenResponse createToken(TokenSpec tokenSpec) {
        // The caller's authentication is saved here and restored in the finally block, so the
        // admin elevation below never outlives this call, even when token creation fails.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        try {
            securityService.authenticateAsAdmin();
            CreatedTokenInfo masterTokenInfo = accessService.createToken(tokenSpec, true, true);
            String masterToken = masterTokenInfo.getTokenValue();
            // The new token is parsed only to read its id for the response.
            JwtAccessToken jwt = parseTokenValue(masterToken);
            return new ExchangeTokenResponse(
                    jwt.getTokenId(),
                    masterToken,
                    masterTokenInfo.getExpiresIn(),
                    masterTokenInfo.getScope());
        } finally {
            SecurityContextHolder.getContext().setAuthentication(authentication);
        }
    }

    @VisibleForTesting
    CloseableHttpResponse executeMethod(HttpUriRequest httpMethod) throws IOException {
        // Always uses the client without retries.
        return getClosableHttpClient().execute(httpMethod);
    }

    @VisibleForTesting
    CloseableHttpClient getClosableHttpClient() {
        // The lock keeps concurrent first calls from building two clients and keeps a client from
        // being built while tearDownHttpClient runs.
        this.httpClientLock.lock();
        try {
            if (this.httpClient == null) {
                initHttpClient();
            }
            return this.httpClient;
        } finally {
            this.httpClientLock.unlock();
        }
    }

    @VisibleForTesting
    CloseableHttpClient getClosableRetryHttpClient() {
        // Same lazy pattern as getClosableHttpClient, for the retrying client.
        this.httpClientLock.lock();
        try {
            if (this.httpClientWithRetry == null) {
                initHttpClientWithRetry();
            }
            return this.httpClientWithRetry;
        } finally {
            this.httpClientLock.unlock();
        }
    }

    @VisibleForTesting
    ExchangeTokenResponse executeTokenExchangeRequest(
            String exchangeUrl,
            String token,
            ExchangeTokenRequest exchangeTokenRequest
    ) throws ServiceTrustException {
        // The request is sent as a JSON POST with the given token as the bearer credential.
        String requestBody = JsonUtils.getInstance().valueToString(exchangeTokenRequest, true);
        HttpEntity requestEntity = new StringEntity(requestBody, ContentType.APPLICATION_JSON);
        HttpPost postMethod = new HttpPost(exchangeUrl);
        postMethod.setEntity(requestEntity);
        postMethod.addHeader(HttpHeaders.AUTHORIZATION, BEARER + token);

        // try-with-resources closes the response after the body has been read; an IOException on
        // close is also reported as a network failure.
        try (CloseableHttpResponse response = executeMethod(postMethod)) {
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();

            // Only 200 is accepted. A 503 gets its own "not ready" error, and every other status
            // goes to logAndThrowExchangeError, which always throws, so the body is parsed only
            // for 200.
            if (statusCode != HttpStatus.SC_OK) {
                if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                    log.warn(ERROR_EXCHANGING_TOKEN_MEMBER_NOT_READY);
                    throw new ServiceTrustException(ERROR_EXCHANGING_TOKEN_MEMBER_NOT_READY);
                }
                logAndThrowExchangeError(entity, statusCode, exchangeUrl);
            }
            return JsonUtils.getInstance().readValue(entity.getContent(), ExchangeTokenResponse.class);
        } catch (IOException ioe) {
            // The error line uses the throttling marker and omits the stack trace, which is logged
            // only at debug level.
            log.error(getInstance(), ERROR_EXCHANGING_TOKEN_NETWORK_FAILURE);
            log.debug(ERROR_EXCHANGING_TOKEN_NETWORK_FAILURE, ioe);
            throw new ServiceTrustException(ERROR_EXCHANGING_TOKEN_NETWORK_FAILURE);
        }
    }

    @VisibleForTesting
    void executeRevokeTokenRequestWithHttpClient(
            String revokeTokenUrl,
            String token,
            CloseableHttpClient httpClient
    ) throws IOException, ServiceTrustException {

        // The caller chooses the client, which is what separates the retrying revoke from the
        // plain one.
        HttpDelete httpDelete = new HttpDelete(revokeTokenUrl);
        httpDelete.addHeader(HttpHeaders.AUTHORIZATION, BEARER + token);
        try (CloseableHttpResponse response = httpClient.execute(httpDelete)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200 goes to handleRevokeError, which always throws.
            if (statusCode != HttpStatus.SC_OK) {
                handleRevokeError(response.getEntity(), statusCode);
            }
        }
    }

    protected void executeRevokeTokenRequest(String revokeTokenUrl, String token) throws IOException {
        // Plain client: one attempt, and failures propagate to unpairToken's strict path.
        executeRevokeTokenRequestWithHttpClient(revokeTokenUrl, token, getClosableHttpClient());
    }

    protected boolean executeRevokeTokenRequestWithRetries(String revokeTokenUrl, String token) throws IOException, ServiceTrustException {
        // Returns true only if no exception was thrown; failures surface as exceptions, not as
        // false.
        executeRevokeTokenRequestWithHttpClient(revokeTokenUrl, token, getClosableRetryHttpClient());
        return true;
    }

    private void handleRevokeError(
            HttpEntity entity,
            int statusCode
    ) throws IOException {
        String errorMessage = String.format(ERROR_UNPAIRING_TOKEN, statusCode);
        // If reading the body fails, that IOException propagates instead of the
        // ServiceTrustException below.
        String detailedErrorMessage = String.join(". ", errorMessage, EntityUtils.toString(entity));
        log.warn(detailedErrorMessage);
        throw new ServiceTrustException(errorMessage);
    }

    private void logAndThrowExchangeError(
            HttpEntity entity,
            int statusCode,
            String exchangeUrl
    ) throws ServiceTrustException {
        String errorMessage = ERROR_EXCHANGING_TOKEN_WITH_REASON.formatted(statusCode);
        if (exchangeUrl.contains("localhost")) {
            errorMessage = String.join(". ", errorMessage, ERROR_CUSTOM_URL);
        }

        // These statuses are logged at warn level, and all other statuses at error level.
        boolean isWarning = Set.of(
                        HttpStatus.SC_MOVED_TEMPORARILY,
                        HttpStatus.SC_UNAUTHORIZED,
                        HttpStatus.SC_FORBIDDEN,
                        HttpStatus.SC_BAD_GATEWAY,
                        HttpStatus.SC_SERVICE_UNAVAILABLE)
                .contains(statusCode);
        // Logging never prevents the throw below, because tryLogDetailedExchangeError catches its
        // own read failure.
        tryLogDetailedExchangeError(entity, errorMessage, isWarning);
        throw new ServiceTrustException(errorMessage);
    }

    private static void tryLogDetailedExchangeError(HttpEntity entity, String errorMessage, boolean isWarning) {
        try {
            // Appends the response body to the message; if the body cannot be read, the short
            // message is logged with the exception at the same level instead.
            String detailedErrorMessage = String.join(". ", errorMessage, EntityUtils.toString(entity));
            if (isWarning) {
                log.warn(getInstance(), detailedErrorMessage);
            } else {
                log.error(getInstance(), detailedErrorMessage);
            }
        } catch (IOException parsingException) {
            if (isWarning) {
                log.warn(errorMessage, parsingException);
            } else {
                log.error(errorMessage, parsingException);
            }
        }
    }

    /*
     * ------------private------------
     */

    private TokenSpecOutboundService getOutboundSpecService(ServiceTrustUseCase useCase) {
        // Missing mappings become a ServiceTrustException rather than a NullPointerException
        // later.
        TokenSpecOutboundService factory = SPEC_OUTBOUND_SERVICES.get(useCase);
        if (factory == null) {
            throw new ServiceTrustException("No outbound spec service for usecase " + useCase);
        }
        return factory;
    }

    private FeatureAdoptionFeature getFeatureByUseCase(ServiceTrustUseCase useCase) {
        // May return null, which pairToken checks.
        return FEATURE_ADOPTION_SERVICES.get(useCase);
    }

    protected TokenSpecInboundService getInboundSpecService(ServiceTrustUseCase useCase) {
        // Protected so subclasses can replace the dispatch.
        TokenSpecInboundService factory = SPEC_INBOUND_SERVICES.get(useCase);
        if (factory == null) {
            throw new ServiceTrustException("No inbound spec service for usecase " + useCase);
        }
        return factory;
    }

    /**
     * Build the Token Spec to create the Scoped Tokens.
     *
     * @param useCasePath Path passed by the user, to obtain its corresponding ServiceTrustUseCase
     * @return Token Spec with the parameters to create the Scoped Token
     */
    private TokenSpec createExchangeTokenSpec(String useCasePath) {
        // Throws for an unknown path; the spec service builds the scoped exchange token spec from
        // this instance's service id and the path.
        ServiceTrustUseCase useCase = findUseCase(useCasePath).orElseThrow();
        ServiceId artifactoryServiceId = accessService.getArtifactoryServiceId();
        TokenSpecInboundService specFactory = getInboundSpecService(useCase);
        return specFactory.createExchangeTokenSpec(artifactoryServiceId, useCasePath);
    }

    /**
     * Build the Token Spec to create the Master Token which will be paired.
     *
     * @param target        Target use case path
     * @param pairingScope  Pairing scope of the current token
     * @return Token Spec with the parameters to create the Master Token
     */
    private TokenSpec createMasterTokenSpec(String target, String pairingScope) {
        ServiceTrustUseCase useCase = findUseCase(target).orElseThrow();
        ServiceId artifactoryServiceId = accessService.getArtifactoryServiceId();

        // The URLs in the current token's extension are copied into the master token spec, so the
        // new master keeps pointing at the same remote endpoints.
        JwtAccessToken token = ((AccessTokenAuthentication) AuthenticationHelper.getAuthentication()).getAccessToken();
        TokenExtension extension = JsonUtils.getInstance().readValue(token.getExtension(), TokenExtension.class);
        TokenSpecInboundService specFactory = getInboundSpecService(useCase);
        // The subject here is this instance's formatted service id, not a user subject.
        return specFactory.createMasterTokenSpec(
                new ServiceTrustTokenData(
                        artifactoryServiceId,
                        artifactoryServiceId.getFormattedName(),
                        pairingScope
                ),
                target,
                new ServiceTrustUrls(
                        extension.getBaseUrl(),
                        extension.getPairingUrl(),
                        extension.getExchangeUrl()
                )
        );
    }

    /**
     * Build the Token Spec to create the Pairing Token which will allow us to create the
     * Master Token on the source instance.
     *
     * @param trustData Data containing the use-case and service base url path
     * @param urls      URLs related to the Service Trust pairing
     * @return Token Spec with the parameters pertaining the Pairing Token
     */
    protected TokenSpec createPairingTokenSpec(ServiceTrustUseCaseData trustData, ServiceTrustUrls urls) {
        // The spec service chosen is for the use case in trustData, so this throws for use cases
        // without an inbound spec service.
        ServiceId serviceId = accessService.getArtifactoryServiceId();
        TokenSpecInboundService specFactory = getInboundSpecService(trustData.trustUseCase());
        return specFactory.createPairingTokenSpec(
                new ServiceTrustTokenData(
                        serviceId,
                        createTokenSubject(serviceId),
                        String.format("internal:service-trust/pairing/%s:x", trustData.path())
                ),
                trustData.trust(),
                urls
        );
    }

    private String createTokenSubject(ServiceId artifactoryServiceId) {
        JwtAccessToken jwtAccessToken = getJwtAccessToken();

        // A request authenticated with an access token keeps that token's subject; otherwise a
        // user subject is built.
        return jwtAccessToken != null ?
                jwtAccessToken.getSubject() :
                createSubjectForUsername(artifactoryServiceId);
    }

    private String createSubjectForUsername(ServiceId artifactoryServiceId) {
        // Used when there is no authentication at all, giving a subject under "users" for
        // "anonymous".
        String username = "anonymous";
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null) {
            username = auth.getName();
        }
        SubjectFQN subjectFQN = new SubjectFQN(artifactoryServiceId, "users", username);
        return subjectFQN.getFormattedName();
    }

    private ExchangeTokenResponse exchange(String useCasePath) {
        // Creates the scoped token as admin through createToken.
        TokenSpec exchangeTokenSpec = createExchangeTokenSpec(useCasePath);
        return createToken(exchangeTokenSpec);
    }

    private ExchangeTokenResponse createNewMaster(String target, String pairingScope, String tokenValue) {
        // The spec is built before the current token is revoked; if createToken then fails, the
        // old token is already revoked and no new master exists.
        TokenSpec masterTokenSpec = createMasterTokenSpec(target, pairingScope);
        accessService.revokeToken(tokenValue);
        return createToken(masterTokenSpec);
    }

    private ExchangeTokenResponse pairing(String target, List<String> scopes, String tokenValue) {
        // Decides the outcome from the scopes: with only the pairing scope and a matching target,
        // the result is the first master token. With more scopes and a matching target, the master
        // is refreshed. With more scopes and another target, an exchange token is issued. Example:
        // scopes ["internal:service-trust/pairing/a:x", "s"] with target "a" refreshes the master,
        // while target "b" gets an exchange token for "b".
        String pairingScope = findPairingScope(scopes);
        String useCasePath = getUseCasePathFromScope(pairingScope);
        assertPairingForSingleScopeValid(scopes, target, useCasePath);
        if (scopes.size() == 1 || isRefreshMaster(scopes, target, useCasePath)) {
            return createNewMaster(target, pairingScope, tokenValue);
        }
        return exchange(target);
    }

    private boolean isRefreshMaster(List<String> scopes, String target, String useCasePath) {
        // Also re-checks the scope count, although pairing already handles the single-scope case
        // before calling this.
        return scopes.size() > 1 && target.equals(useCasePath);
    }

    private void assertPairingForSingleScopeValid(List<String> scopes, String target, String useCasePath) {
        // A pairing-only token may only be exchanged for the use case it was issued for.
        if (scopes.size() == 1 && !target.equals(useCasePath)) {
            throw new ServiceTrustException("Target and usecase doesnt match");
        }
    }

    private String getUseCasePathFromScope(String pairingScope) {
        // Strips the prefix and the ":x" suffix, so "internal:service-trust/pairing/abc:x" becomes
        // "abc"; String.replace removes every occurrence of either text.
        return pairingScope
                .replace("internal:service-trust/pairing/", "")
                .replace(":x", "");
    }

    private String findPairingScope(List<String> scopes) {
        // Takes the first scope with the pairing prefix and throws when none has it.
        return scopes
                .stream()
                .filter(s -> s.startsWith("internal:service-trust/pairing/"))
                .findFirst()
                .orElseThrow(() -> new ServiceTrustException("Pairing scope not found"));
    }

    /*
     * ------------lifecycle------------
     */

    /**
     * Tears down the HTTP Client when the default proxy gets changed -> recreate it on next requests.
     *
     * @param oldDescriptor The last descriptor loaded before the reload
     * @param configDiff    The diff between the oldDescriptor and the current loaded descriptor
     */
    @Override
    public void reload(CentralConfigDescriptor oldDescriptor, List<DataDiff<?>> configDiff) {
        // Returns without teardown only when the old default proxy is non-null and its diff check
        // against the new one returns true; in every other case, including an old null proxy, the
        // clients are discarded.
        ProxyDescriptor newDefaultProxy = centralConfigService.getDescriptor().getDefaultProxy();
        if (oldDescriptor.getDefaultProxy() != null
                && oldDescriptor.getDefaultProxy().diff(newDefaultProxy)
        ) {
            return;
        }
        tearDownHttpClient();
    }

    @Override
    public void destroy() {
        // Closes both clients on shutdown.
        tearDownHttpClient();
    }

    /**
     * Used when the proxy has been modified - we need to destroy and recreate the HTTP Clients to re-read the proxy configuration.
     * Also used to destroy the HTTP Client upon service shutdown.
     */
    @VisibleForTesting
    void tearDownHttpClient() {
        // Runs under the same lock as the getters, so no client is handed out while it is being
        // closed.
        this.httpClientLock.lock();
        try {
            if (httpClient != null) {
                httpClient.close();
            }
            if (Objects.nonNull(httpClientWithRetry)) {
                httpClientWithRetry.close();
            }
        } catch (IOException e) {
            log.error("Error while destroying ServiceTrustServiceImpl httpClient.", e);
        } finally {
            // Cleared in finally even when close throws, so the next getter call always builds
            // fresh clients.
            httpClient = null;
            httpClientWithRetry = null;
            this.httpClientLock.unlock();
        }
    }

    @VisibleForTesting
    void initHttpClient() {
        // Reads the default proxy at build time, which is why a proxy change needs
        // tearDownHttpClient. Callers hold httpClientLock.
        ProxyDescriptor proxy = centralConfigService.getDescriptor().getDefaultProxy();
        httpClient = new HttpClientConfigurator()
                .proxy(proxy)
                .socketTimeout(SOCKET_TIMEOUT)
                .connectionTimeout(CONNECTION_TIMEOUT)
                .noRetry()
                .build();
    }

    @VisibleForTesting
    void initHttpClientWithRetry() {
        ProxyDescriptor proxy = centralConfigService.getDescriptor().getDefaultProxy();
        // The retry count is read from configuration when the client is built; later changes apply
        // only after a teardown.
        httpClientWithRetry = new HttpClientConfigurator()
                .proxy(proxy)
                .socketTimeout(SOCKET_TIMEOUT)
                .connectionTimeout(CONNECTION_TIMEOUT)
                .retry(serviceTrustHttpRequestMaxRetries.getInt())
                .build();
    }
}
