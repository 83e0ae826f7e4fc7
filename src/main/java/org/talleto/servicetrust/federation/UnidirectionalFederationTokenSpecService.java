package org.talleto.servicetrust.federation;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.security.access.GenericTokenSpec;
import org.talleto.api.security.access.TokenSpec;
import org.talleto.servicetrust.ServiceTrustService;
import org.talleto.servicetrust.ServiceTrustTokenData;
import org.talleto.servicetrust.ServiceTrustUrls;
import org.talleto.servicetrust.ServiceTrustUseCase;
import org.talleto.servicetrust.TokenExtension;
import org.jfrog.access.common.ServiceId;
import org.jfrog.access.token.JwtAccessToken;
import org.talleto.servicetrust.ExchangeTokenRequest;
import org.jfrog.common.JsonUtils;

/**
 * Class that provides functionality to generate {@link TokenSpec} object for
 * Service Trust Federation Unidirectional-based requests.
 */
@Slf4j
public class UnidirectionalFederationTokenSpecService extends FederatedRepositoryTokenSpecService {

    public static final String PAIRING_TOKEN_UNI_FEDERATION_SCOPE_MISSING_ERROR =
            "Pairing token does not have unidirectional federation related scope";
    /**
     * Read scope added to every exchange token scope list and appended to use case paths, as in
     * "<use case>/r" or "federated-repo/<scope>:r".
     */
    public static final String READ_UNIDIRECTIONAL_ALLOWED_SCOPE = "r";
    public static final UnidirectionalFederationTokenSpecService
            UNIDIRECTIONAL_FEDERATION_TOKEN_SPEC_SERVICE =
            new UnidirectionalFederationTokenSpecService();

    /**
     * Create exchange token spec for an explicit use case derived from the given use case path.
     *
     * @param artifactoryServiceId Artifactory service id
     * @param useCasePath          federated-repo use case path
     *
     * @return {@link TokenSpec} exchange token spec
     */
    @Override
    public TokenSpec<GenericTokenSpec> createExchangeTokenSpec(final ServiceId artifactoryServiceId,
            final String useCasePath) {

        final String subject = artifactoryServiceId.getFormattedName();
        // Throws IllegalArgumentException before any spec is built when the path does not match
        // the federated-repo read use case.
        final String requiredScope = createRequiredInternalScope(useCasePath);
        // Short-lived and not refreshable; subject and sole audience are the same service name,
        // and the scopes are the read scope followed by the internal scope.
        return GenericTokenSpec
                .create(subject)
                .refreshable(false)
                .audience(List.of(subject))
                .scope(List.of(READ_UNIDIRECTIONAL_ALLOWED_SCOPE, requiredScope))
                .expiresIn(ServiceTrustService.DEFAULT_EXCHANGE_TOKEN_EXPIRATION_TIME_IN_SECS)
                .extension(JsonUtils.getInstance().valueToString(TokenExtension.REVOCABLE_TOKEN));
    }

    /**
     * Create a master token spec base on the token data and use case path.
     *
     * @param tokenData     required token data
     * @param useCasePath   scope to be used for the exchange API calls
     * @param urls          URL holder
     *
     * @return {@link TokenSpec} master token spec
     */
    @Override
    public TokenSpec<GenericTokenSpec> createMasterTokenSpec(final @NonNull ServiceTrustTokenData tokenData,
            final @NonNull String useCasePath, final @NonNull ServiceTrustUrls urls) {

        final String requiredScope = createRequiredInternalScope(useCasePath);
        // The pairing token's own scope is kept next to the internal scope, internal scope first.
        final List<String> scopes = List.of(requiredScope, tokenData.scope());
        final TokenExtension newExtension =
                new TokenExtension(urls.base(), urls.exchange(), urls.pairing(), true);
        // Refreshable, unlike the exchange token; refreshing goes through
        // createMasterTokenExchangeRefreshRequest.
        return GenericTokenSpec
                .create(tokenData.subject())
                .refreshable(true)
                .audience(Collections.singletonList(tokenData.subject()))
                .scope(scopes)
                .expiresIn(ServiceTrustService.DEFAULT_MASTER_TOKEN_EXPIRATION_TIME_IN_SECS)
                .extension(JsonUtils.getInstance().valueToString(newExtension));
    }

    /**
     * build the {@link ExchangeTokenRequest} to be used when refreshing the
     * Service Trust master token.
     * <p>
     * For UNIDIRECTIONAL master token: scope used is derived from the "FEDERATED_REPO_READ" use case
     * name with the read scope appended.
     *
     * @param masterTokenServiceId  published service id for generating master token
     *
     * @return {@link ExchangeTokenRequest} exchange token body
     */
    @Override
    public ExchangeTokenRequest createMasterTokenExchangeRefreshRequest(final String masterTokenServiceId) {
        // Plain use case name plus "/r", without the "internal:" prefix.
        return new ExchangeTokenRequest(masterTokenServiceId,
                ServiceTrustUseCase.FEDERATED_REPO_READ.getName() + "/" + READ_UNIDIRECTIONAL_ALLOWED_SCOPE);
    }

    /**
     * build the {@link ExchangeTokenRequest} to be used when applying a federation (pairing) use case.
     *
     * @param defaultExchangeServiceId  published service id for generating exchange token
     * @param pairingJwt                upstream signed pairing access JWT
     *
     * @return {@link ExchangeTokenRequest} exchange token body
     */
    @Override
    public ExchangeTokenRequest createExchangeTokenRequest(final String defaultExchangeServiceId,
            final JwtAccessToken pairingJwt) {
        // Throws IllegalArgumentException when no pairing scope contains the federated-repo read
        // use case name.
        final String scopedUseCase = getUseCaseFromPairScope(pairingJwt.getScope());
        return new ExchangeTokenRequest(defaultExchangeServiceId, scopedUseCase);
    }

    @Override
    public ExchangeTokenRequest createScopedTokenExchangeRequest(
            final String defaultExchangeServiceId, final String... scopes) {
        // Each scope becomes one internal read scope, joined by spaces; "a" and "b" give
        // "internal:federated-repo/a:r internal:federated-repo/b:r". No scopes give an empty
        // target, and any scope that fails the pattern check throws.
        String target = Arrays.stream(scopes)
                .map(scp -> createRequiredInternalScope(
                        "federated-repo/" + scp + ":" + READ_UNIDIRECTIONAL_ALLOWED_SCOPE))
                .collect(Collectors.joining(" "));
        return new ExchangeTokenRequest(defaultExchangeServiceId, target);
    }

    /**
     * validates the provided use case path against {@link ServiceTrustUseCase#FEDERATED_REPO_READ} and
     * generates an internal prefix scope to be used for unidirectional federation related token operations.
     *
     * @param useCasePath  federated-repo use case path to wrap with an internal: prefix
     *
     * @return the internal scope to use for internal token requests
     */
    @Override
    @Nonnull
    public String createRequiredInternalScope(final @Nonnull String useCasePath) {
        // The check runs before the prefix test, so already prefixed paths must also match the
        // pattern.
        if (!ServiceTrustUseCase.FEDERATED_REPO_READ.matches(useCasePath)) {
            throw new IllegalArgumentException(
                    "Token internal scope doesn't match federated-repo legal patterns");
        }
        // Already prefixed paths are returned unchanged, so calling this twice never yields
        // "internal:internal:".
        if (useCasePath.startsWith("internal:")) {
            return useCasePath;
        }
        return "internal:" + useCasePath;
    }

    @Override
    protected @NonNull String getUseCasePathForScope(final @NonNull String scope) {
        // A single scope is wrapped in a list so it takes the same lookup and errors as pairing
        // scopes.
        return getUseCaseFromPairScope(Collections.singletonList(scope));
    }

    /**
     * get the use case path which will be used for the client process execution.
     *
     * @param scopes  Service Trust pairing access token scopes
     *
     * @return use case path to be used for target token operations
     */
    @Override
    protected @NonNull String getUseCaseFromPairScope(final @NonNull List<String> scopes) {
        assertScopesExist(scopes);
        // Substring match, first hit wins, so scope order decides which one is used when several
        // contain the name.
        return scopes.stream().filter(s -> s.contains(ServiceTrustUseCase.FEDERATED_REPO_READ.getName()))
                .findFirst()
                .map(this::getSimpleScope)
                .orElseThrow(() -> new IllegalArgumentException(PAIRING_TOKEN_UNI_FEDERATION_SCOPE_MISSING_ERROR));
    }
}
