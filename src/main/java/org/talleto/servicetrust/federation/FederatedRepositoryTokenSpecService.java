/*
 * Handles service-trust tokens for federated repositories on both the inbound and the outbound
 * side. Inbound, it maps pairing scopes to a use-case path and builds exchange token specs.
 * Outbound, it builds exchange requests and saves master tokens. Saving, looking up and deleting
 * tokens are delegated to the federated repository addon, which is fetched from the application
 * context on each call. A new master token is saved with the URLs from a caller-supplied
 * extension, while a refreshed one is saved with URLs parsed from its own JWT.
 * createRequiredInternalScope normalizes scope strings for both createExchangeTokenSpec and
 * createScopedTokenExchangeRequest.
 */
package org.talleto.servicetrust.federation;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.federated.FederatedRepoAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.access.GenericTokenSpec;
import org.talleto.api.security.access.TokenSpec;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.authentication.AuthenticationToken;
import org.talleto.servicetrust.ServiceTrustService;
import org.talleto.servicetrust.ServiceTrustToken;
import org.talleto.servicetrust.ServiceTrustUseCase;
import org.talleto.servicetrust.TokenExtension;
import org.talleto.servicetrust.TokenSpecOutboundService;
import org.talleto.servicetrust.TokenSpecServiceInboundBase;
import org.jfrog.access.common.ServiceId;
import org.jfrog.access.token.JwtAccessToken;
import org.jfrog.access.token.JwtAccessTokenImpl;
import org.talleto.servicetrust.ExchangeTokenRequest;
import org.talleto.servicetrust.ExchangeTokenResponse;
import org.jfrog.common.JsonUtils;

@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class FederatedRepositoryTokenSpecService extends TokenSpecServiceInboundBase implements TokenSpecOutboundService {
    /**
     * Searched for with contains in a use-case path; when present, the exchange token gets bare
     * permission letters instead of an internal scope.
     */
    public static final String FEDERATED_BINARY_PROVIDER_USE_CASE = "$federated-binary-provider$";
    /**
     * Shared instance; the package-private constructor keeps other packages from creating more.
     */
    public static final FederatedRepositoryTokenSpecService FEDERATED_REPO_TOKEN_SPEC_SERVICE =
            new FederatedRepositoryTokenSpecService();
    public static final String PAIRING_TOKEN_FEDERATION_SCOPE_MISSING_ERROR = "Pairing token does not have federation related scope";
    public static final String TOKEN_SCOPE_DOESNT_MATCH_FEDERATED_REPO_LEGAL_PATTERNS = "Token internal scope doesn't match federated-repo legal patterns";

    @Override
    @NonNull
    protected String getUseCasePathForScope(@NonNull String scope) {
        return getUseCaseFromPairScope(Collections.singletonList(scope));
    }

    @Override
    @NonNull
    protected String getUseCaseFromPairScope(@NonNull List<String> scopes) {
        // The first scope containing the federated-repo name wins. If none does, an
        // IllegalArgumentException with the pairing error message is raised.
        assertScopesExist(scopes);

        // it is expected to have only 1 related scope to federated-repo
        return scopes.stream()
                .filter(s -> s.contains(ServiceTrustUseCase.FEDERATED_REPO.getName()))
                .findFirst()
                .map(this::getSimpleScope)
                .orElseThrow(() -> new IllegalArgumentException(PAIRING_TOKEN_FEDERATION_SCOPE_MISSING_ERROR));
    }

    @Override
    @Nonnull
    public String createRequiredInternalScope(@Nonnull String useCasePath) {
        // Paths the federated-repo use case rejects fail before any rewriting.
        if (!ServiceTrustUseCase.FEDERATED_REPO.matches(useCasePath)) {
            throw new IllegalArgumentException(TOKEN_SCOPE_DOESNT_MATCH_FEDERATED_REPO_LEGAL_PATTERNS);
        }
        
        // An already prefixed path is returned as is, which avoids a doubled internal: prefix.
        if (useCasePath.startsWith("internal:")) {
            return useCasePath;
        }
        // The artifact read scope is also kept without a prefix.
        if (useCasePath.equals("artifact:*:r")) {
            return useCasePath;
        }
        // For example, an accepted path federated-repo/repo1:x becomes
        // internal:federated-repo/repo1:x.
        return "internal:" + useCasePath;
    }

    @Override
    public ExchangeTokenRequest createExchangeTokenRequest(String subject, JwtAccessToken jwt) {
        // The use case comes from the JWT's own scopes, so a token without a federated-repo scope
        // makes this throw.
        String scopedUseCase = getUseCaseFromPairScope(jwt.getScope());
        return new ExchangeTokenRequest(subject, scopedUseCase);
    }

    @Override
    public ExchangeTokenRequest createMasterTokenExchangeRefreshRequest(String subject) {
        return new ExchangeTokenRequest(subject, ServiceTrustUseCase.FEDERATED_REPO.getName() + "/*");
    }

    @Override
    public void storeMasterTokenData(ExchangeTokenResponse response, TokenExtension extension) {
        // Saves the new master token with the remote member's base and exchange URLs taken from
        // the extension supplied by the caller.
        getFederatedRepoAddon().saveAuthenticationMasterToken(
                response.getTokenId(),
                response.getTokenType(),
                response.getScope(),
                extension.getBaseUrl(),
                extension.getExchangeUrl(),
                response.getAccessToken(),
                response.getExpiresIn()
        );
    }

    @Override
    public void updateMasterTokenData(ExchangeTokenResponse response) {
        // Here the URLs come from the extension claim inside the returned access token, which is
        // parsed as a JWT and then read as JSON.
        JwtAccessToken jwtAccessToken = JwtAccessTokenImpl.parseTokenValue(response.getAccessToken());
        TokenExtension tokenExtension =
                JsonUtils.getInstance().readValue(jwtAccessToken.getExtension(), TokenExtension.class);
        log.info("Updating refreshed master token of remote member: {}", tokenExtension.getBaseUrl());
        getFederatedRepoAddon()
                .saveAuthenticationMasterToken(
                        response.getTokenId(),
                        response.getTokenType(),
                        response.getScope(),
                        tokenExtension.getBaseUrl(),
                        tokenExtension.getExchangeUrl(),
                        response.getAccessToken(),
                        response.getExpiresIn()
                );
    }

    @Override
    public ExchangeTokenRequest createScopedTokenExchangeRequest(String subject, String... scopes) {
        // Each scope mentioning full-sync or statistic becomes artifact:*:r, and any other scope
        // becomes an internal federated-repo execute scope; the results are joined with spaces.
        // For example, repo1 and full-sync give internal:federated-repo/repo1:x artifact:*:r.
        // Duplicates are not removed, and an empty array gives an empty target.
        String target =
                Arrays.stream(scopes)
                        .map(scp ->
                                        !scp.contains("full-sync") && !scp.contains("statistic") ?
                                        createRequiredInternalScope("federated-repo/" + scp + ":x") : "artifact:*:r"
                                )
                        .collect(Collectors.joining(" "));
        return new ExchangeTokenRequest(subject, target);
    }

    @Override
    public Collection<ServiceTrustToken> getPairedInstances() {
        // Converts each pair token stored by the addon into a ServiceTrustToken.
        return getFederatedRepoAddon().getPairAuthenticationTokens().stream().map(this::toServiceTrustToken).toList();
    }

    @Override
    public TokenSpec<GenericTokenSpec> createExchangeTokenSpec(ServiceId artifactoryServiceId, String useCasePath) {
        String subject = artifactoryServiceId.getFormattedName();
        // The limit flag is read on every call, so a configuration change applies to the next
        // spec.
        boolean limitScope = ConstantValues.federatedExchangeTokenLimitScopeEnabled.getBoolean();
        List<String> scopes;
        if (useCasePath.contains(FEDERATED_BINARY_PROVIDER_USE_CASE)) {
            // With the limit on, the binary provider gets read only; otherwise it gets read,
            // write, delete and m.
            scopes = limitScope ? List.of("r") : List.of("r", "w", "d", "m");
        } else {
            // Any other path passes through createRequiredInternalScope and can throw there.
            scopes = List.of(createRequiredInternalScope(useCasePath));
        }
        long expirationHours = ConstantValues.federatedExchangeTokenExpirationTimeHours.getLong();
        // For example, 2 hours gives 7200 seconds; zero or a negative value switches to the
        // default below.
        long expirationSecs = TimeUnit.HOURS.toSeconds(expirationHours);
        if (expirationHours <= 0) {
            expirationSecs = ServiceTrustService.DEFAULT_EXCHANGE_TOKEN_EXPIRATION_TIME_IN_SECS;
            log.debug("Exchange token expiration hours must be greater than zero, setting to default value: {}", expirationSecs);
        }
        // The subject is also the sole audience, and the token is not refreshable.
        return GenericTokenSpec.create(subject)
                .refreshable(false)
                .audience(List.of(subject))
                .scope(scopes)
                .expiresIn(expirationSecs)
                .extension(JsonUtils.getInstance().valueToString(TokenExtension.REVOCABLE_TOKEN));
    }

    @Override
    public void deleteAuthenticationToken(String baseUrl) {
        getFederatedRepoAddon().deleteAuthenticationToken(baseUrl);
    }

    @Override
    public Optional<String> getAuthenticationToken(String baseUrl) {
        // Returns only the access token string, or empty when the addon holds no token for that
        // base URL.
        return getFederatedRepoAddon().getAuthenticationToken(baseUrl).map(AuthenticationToken::getAccessToken);
    }

    /**
     * Forced unpairing is allowed in any case.
     */
    @Override
    public boolean isForcedUnpairingAllowed() {
        return true;
    }

    private FederatedRepoAddon getFederatedRepoAddon() {
        // The addon is looked up at call time rather than held in a field, so the shared static
        // instance carries no injected state.
        return ContextHelper.get().beanForType(AddonsManager.class).addonByType(FederatedRepoAddon.class);
    }
}
