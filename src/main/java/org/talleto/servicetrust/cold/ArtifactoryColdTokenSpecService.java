package org.talleto.servicetrust.cold;

import static org.apache.commons.lang3.StringUtils.EMPTY;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.talleto.servicetrust.ServiceTrustUseCase.ARTIFACTORY_COLD;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.retention.ArtifactRetentionAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.access.GenericTokenSpec;
import org.talleto.api.security.access.TokenSpec;
import org.talleto.descriptor.authentication.AuthenticationToken;
import org.talleto.policy.PolicyItemType;
import org.talleto.policy.PolicyType;
import org.talleto.servicetrust.ServiceTrust;
import org.talleto.servicetrust.ServiceTrustToken;
import org.talleto.servicetrust.ServiceTrustTokenData;
import org.talleto.servicetrust.ServiceTrustUrls;
import org.talleto.servicetrust.ServiceTrustUseCase;
import org.talleto.servicetrust.TokenExtension;
import org.talleto.servicetrust.TokenSpecOutboundService;
import org.talleto.servicetrust.TokenSpecServiceInboundBase;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.policy.retention.service.packages.PackagePolicyStorageService;
import org.talleto.storage.db.policy.service.PolicyRunSummaryService;
import org.jfrog.access.common.ServiceId;
import org.jfrog.access.token.JwtAccessToken;
import org.talleto.servicetrust.ExchangeTokenRequest;
import org.talleto.servicetrust.ExchangeTokenResponse;
import org.talleto.servicetrust.ServiceTrustException;

/**
 * The constructor is private, so ARTIFACTORY_COLD_TOKEN_SPEC_SERVICE is the only instance.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ArtifactoryColdTokenSpecService extends TokenSpecServiceInboundBase implements TokenSpecOutboundService {

    public static final ArtifactoryColdTokenSpecService ARTIFACTORY_COLD_TOKEN_SPEC_SERVICE =
            new ArtifactoryColdTokenSpecService();
    private static final String REVOKING_ARCHIVE_POLICY_RUNNING =
            "Revoking a binding is currently not allowed because an archive policy is running." +
                    " Please allow the process to complete and make sure all active policies are disabled before attempting to revoke again.";
    private static final String REVOKING_ACTIVE_POLICIES =
            "Revoking a binding is currently not allowed, as there are active archive policies." +
                    " Please disable all active policies before attempting to revoke again.";

    /**
     * creating pairing token spec for creating pairing token with warm that allow warm to exchange this token to master
     * token
     *
     * @param tokenData pairing token data
     * @param trust  generated pairing dto
     * @param urls urls
     * @return token spec with fill data
     */
    @Override
    public TokenSpec<GenericTokenSpec> createPairingTokenSpec(@NonNull ServiceTrustTokenData tokenData,
            @NonNull ServiceTrust trust, @NonNull ServiceTrustUrls urls) {

        verifyIsColdStorageEnabled();

        return super.createPairingTokenSpec(tokenData, trust, urls);
    }

    @Override
    @NonNull
    protected String getUseCasePathForScope(@NonNull String scope) {
        // scope is always a single string
        String useCasePath = getUseCaseFromPairScope(Collections.singletonList(scope));
        // Only the cold use case gets a namespace appended. The namespace comes from the addon's
        // generate call on every invocation. Other use cases are returned unchanged.
        if (ServiceTrustUseCase.ARTIFACTORY_COLD.matches(useCasePath)) {
            return generateIceUseCaseWithNamespace(useCasePath);
        }

        return useCasePath;
    }

    /**
     * creating master token spec for from the exchange token to be exchanged later to AT
     *
     * @param tokenData  token data
     * @param useCasePath use case exist in the exchange token
     * @param urls urls
     * @return token spec with fill data
     */
    @Override
    public TokenSpec<GenericTokenSpec> createMasterTokenSpec(@NonNull ServiceTrustTokenData tokenData, @NonNull String useCasePath,
            @NonNull ServiceTrustUrls urls) {

        verifyIsColdStorageEnabled();

        return super.createMasterTokenSpec(tokenData, useCasePath, urls);
    }

    /**
     * creating master token spec to ask warm for exchange token to be exchanged later to master token
     *
     * @param artifactoryServiceId service id of warm
     * @param useCasePath for ice should contain namespace
     * @return token spec with fill data
     */
    @Override
    public TokenSpec<GenericTokenSpec> createExchangeTokenSpec(ServiceId artifactoryServiceId, String useCasePath) {
        verifyIsColdStorageEnabled();

        return super.createExchangeTokenSpec(artifactoryServiceId, useCasePath);
    }

    /**
     * creating {@link ExchangeTokenRequest} to exchange pairing token with exchange token
     *
     * @param subject warm instance subject
     * @param jwt pairing token
     * @return exchange request
     */
    @Override
    public ExchangeTokenRequest createExchangeTokenRequest(String subject, JwtAccessToken jwt) {
        // Pairing token exchange and master token storage and use run on the warm side. The
        // create-spec methods run only on a cold instance.
        verifyIsWarmStorageEnabled();
        String updatedUseCasePath = getUseCaseFromPairScope(jwt.getScope());
        return new ExchangeTokenRequest(subject, updatedUseCasePath);
    }

    /**
     * storing master token data (token id, target and url for exchange) for pairing instance.
     * By the scope extracting the namespace use case. The extracting  logic - scope = internal:artifactory-cold/{namespace} ->
     *                                                                         namespace = {namespace}
     *
     * @param response exchange response
     * @param extension dto contains metadata has filled in targets when pairing
     * @throws IllegalArgumentException if scope is missing from exchange response
     * @throws IllegalArgumentException if a namespace has failed to be extracted from the scope
     * @throws ArtifactRetentionBindException  if there is already a binded master token and needs to be unbinded first
     */
    @Override
    public void storeMasterTokenData(ExchangeTokenResponse response, TokenExtension extension) {
        verifyIsWarmStorageEnabled();
        // Only one pairing is kept. The check runs before the scope is parsed, so an already
        // paired instance fails with ArtifactRetentionBindException whatever the response holds.
        assertInstanceNotPaired();

        String scope = response.getScope();
        assertScopeExists(scope);

        // Splitting on a single space can yield empty tokens when spaces repeat. They never
        // contain the use case name, so the filter drops them.
        String[] tokens = scope.split(" ");
        String tokenWithNamespace = findFirstRetentionToken(Arrays.stream(tokens),
                "Master token scope with the 'artifactory-cold' scope does not exist");
        // Strip the name with its slash first: with a scope like "internal:artifactory-cold/ns1",
        // removing the bare name first would leave "/ns1". Each replace removes every occurrence,
        // wherever it appears in the token. For "internal:artifactory-cold/ns1" the result is
        // "ns1".
        String namespace = tokenWithNamespace
                .replace(ServiceTrustUseCase.ARTIFACTORY_COLD.getName() + "/", EMPTY)
                .replace(ServiceTrustUseCase.ARTIFACTORY_COLD.getName(), EMPTY)
                .replace("internal:", EMPTY);
        // A token holding only the use case name, such as "internal:artifactory-cold", reduces to
        // an empty string and is rejected here.
        if (StringUtils.isEmpty(namespace)) {
            throw new IllegalArgumentException(
                    "Can not parse the master token scope to get a cold namespace: namespace is empty");
        }

        // The namespace is saved with the full response scope, not the single matched token.
        getArtifactRetentionAddon()
                .saveNamespaceAndMasterToken(extension.getBaseUrl(), extension.getExchangeUrl(), namespace,
                        response.getTokenId(), response.getAccessToken(), response.getTokenType(),
                        response.getExpiresIn(), response.getScope());
    }

    /**
     * Any stored cold storage pair token counts as paired, whatever its base URL.
     */
    private void assertInstanceNotPaired() {
        if (!getArtifactRetentionAddon().getColdStoragePairAuthenticationTokens().isEmpty()) {
            throw new ArtifactRetentionBindException(
                    "Failed to pair warm and cold instances, please unpair first");
        }
    }

    private void assertScopeExists(String scope) {
        // Blank covers null, empty and whitespace-only scopes.
        if (StringUtils.isBlank(scope)) {
            throw new IllegalArgumentException("Master token does not have scope");
        }
    }

    /**
     * updating master token data (token id and token data)
     *
     * @param response exchange response
     */
    @Override
    public void updateMasterTokenData(ExchangeTokenResponse response) {
        verifyIsWarmStorageEnabled();

        getArtifactRetentionAddon()
                .updateMasterToken(response.getTokenId(), response.getAccessToken(),
                        response.getTokenType(), response.getExpiresIn(), response.getScope());
    }

    /**
     * creating request to be sent to cold for refreshing the master token
     * @param subject subject which the exchange token is created for
     * @return exchange request
     * @throws IllegalStateException if namespace does not exist
     */
    @Override
    public ExchangeTokenRequest createMasterTokenExchangeRefreshRequest(@NonNull String subject) {
        verifyIsWarmStorageEnabled();

        String namespace = getArtifactRetentionAddon().getJfrogColdStorageArchivingNamespace();
        // Refresh needs a namespace saved by an earlier storeMasterTokenData call. Without one it
        // fails with IllegalStateException.
        if (StringUtils.isEmpty(namespace)) {
            throw new IllegalStateException(
                    "Can not create exchange request to refresh master token: namespace does not exist");
        }
        // With namespace "ns1" the target is "artifactory-cold/ns1", the same form the pairing
        // scope carries.
        return new ExchangeTokenRequest(subject,
                String.join("/", ARTIFACTORY_COLD.getName(), namespace));
    }

    /**
     * creating request to be sent to cold for exchanging the master token to a scoped token
     * @param subject subject which the exchange token is created for
     * @return exchange request
     * @throws ServiceTrustException if namespace does not exist
     */
    @Override
    public ExchangeTokenRequest createScopedTokenExchangeRequest(@NonNull String subject, String ...scopes) {
        verifyIsWarmStorageEnabled();

        String namespace = getArtifactRetentionAddon().getJfrogColdStorageArchivingNamespace();
        // Unlike the refresh request, a missing namespace here raises ServiceTrustException.
        if (StringUtils.isEmpty(namespace)) {
            throw new ServiceTrustException(
                    "Can not create exchange request to refresh master token: namespace does not exist");
        }

        // With namespace "ns1" the target is "artifactory-cold/ns1:scoped". The scopes argument
        // does not affect the request.
        String target = String.format("%s/%s:%s", ARTIFACTORY_COLD.getName(), namespace, "scoped");

        return new ExchangeTokenRequest(subject, target);
    }

    /**
     * extracting already generated authentication token as {@link Optional}
     *
     * @return authentication token
     */
    @Override
    public Optional<String> getAuthenticationToken(String baseUrl) {
        verifyIsWarmStorageEnabled();
        return getArtifactRetentionAddon().getJfrogColdStorageAuthenticationToken(baseUrl)
                .map(AuthenticationToken::getAccessToken);
    }

    /**
     * getting all token info as {@link ServiceTrustToken}
     *
     * @return authentication token info
     */
    @Override
    public Collection<ServiceTrustToken> getPairedInstances() {
        // No mode check here, so paired instances are listed in both warm and cold mode.
        return getArtifactRetentionAddon().getColdStoragePairAuthenticationTokens()
                .stream()
                .map(this::toServiceTrustToken).toList();
    }

    /**
     * deleting the master token stored for the given base url
     *
     * @param baseUrl base url of the paired instance
     */
    @Override
    public void deleteAuthenticationToken(String baseUrl) {
        verifyIsWarmStorageEnabled();
        getArtifactRetentionAddon().deleteJfrogColdStorageMasterToken(baseUrl);
    }

    /**
     * Never returns false. A blocked unpairing is signalled by ServiceTrustException. A running
     * archive policy is reported before active scheduled ones.
     */
    @Override
    public boolean isForcedUnpairingAllowed() throws ServiceTrustException {
        // Revoking the bind is allowed for both warm and cold instances only if:
        // 1. There is no archive policy running at the moment.
        // 2. There is no active archive policy with a cron schedule.
        checkRunningPolicies();
        checkEnabledPoliciesWithCronExpression();
        return true;
    }

    @Override
    @NonNull
    protected String getUseCaseFromPairScope(@NonNull List<String> scope) {
        assertScopesExist(scope);
        return findFirstRetentionToken(scope.stream(), "Pair's token does not have retention related scope");
    }

    private String findFirstRetentionToken(@NonNull Stream<String> tokens, String exceptionMessage) {
        // The match uses contains, not equals, so any token with the use case name anywhere in it
        // qualifies, and only the first match is used. The match passes through getSimpleScope
        // before it is returned. With no match, the call throws IllegalArgumentException with the
        // caller's message.
        return tokens.filter(t -> t.contains(ServiceTrustUseCase.ARTIFACTORY_COLD.getName()))
                .findFirst()
                .map(this::getSimpleScope)
                .orElseThrow(() -> new IllegalArgumentException(exceptionMessage));
    }

    private void verifyIsColdStorageEnabled() {
        ArtifactRetentionAddon artifactRetentionAddon = getArtifactRetentionAddon();

        // Either cold version, V1 or V2, counts as cold mode.
        if (! artifactRetentionAddon.isColdInstanceV1orV2()) {
            throw new IllegalStateException("Cold Storage mode is disabled");
        }
    }

    private void verifyIsWarmStorageEnabled() {
        ArtifactRetentionAddon artifactRetentionAddon = getArtifactRetentionAddon();

        if (artifactRetentionAddon.isColdInstanceV1orV2()) {
            throw new IllegalStateException("Instance running in the Cold Storage mode");
        }
    }

    /**
     * The addon is looked up from the application context on each call, so a context must be
     * available whenever any method runs.
     */
    private ArtifactRetentionAddon getArtifactRetentionAddon() {
        return ContextHelper.get().beanForType(AddonsManager.class).addonByType(ArtifactRetentionAddon.class);
    }

    @NonNull
    private String generateIceUseCaseWithNamespace(@NonNull String useCaseWithoutNamespace) {
        ArtifactRetentionAddon artifactRetentionAddon = getArtifactRetentionAddon();

        String namespace = artifactRetentionAddon.generateJFrogColdStorageNamespace();
        return String.join("/", useCaseWithoutNamespace, namespace);
    }

    private void checkRunningPolicies() throws ServiceTrustException {
        PolicyRunSummaryService policyRunSummaryService =
                ContextHelper.get().beanForType(PolicyRunSummaryService.class);
        try {
            if (!policyRunSummaryService.getRunningPolicies(PolicyType.ARCHIVE).isEmpty()) {
                throw new ServiceTrustException(REVOKING_ARCHIVE_POLICY_RUNNING);
            }
        } catch (StorageException e) {
            throw new ServiceTrustException("Failed to check running policies");
        }
    }

    private void checkEnabledPoliciesWithCronExpression() throws ServiceTrustException {
        try {
            PackagePolicyStorageService packagePolicyStorage =
                    ContextHelper.get().beanForType(PackagePolicyStorageService.class);
            boolean hasActivePolicies = packagePolicyStorage.getAll(PolicyType.ARCHIVE, PolicyItemType.PACKAGE).stream()
                    .anyMatch(policy -> policy.enabled() && isNotBlank(policy.cronExp()));
            if (hasActivePolicies) {
                throw new ServiceTrustException(REVOKING_ACTIVE_POLICIES);
            }
        } catch (StorageException e) {
            throw new ServiceTrustException("Failed to check for active policies with cron schedules");
        }
    }
}
