/*
 * Builds Distribution service-trust token specs by mapping a pairing token's scopes to a use-case
 * path and creating the refreshable master token spec and the exchange token spec. The constructor
 * is private, so callers use the single shared constant instance. getUseCasePathForScope wraps one
 * scope into the list form handled by getUseCaseFromPairScope. createExchangeTokenSpec turns the
 * use-case path into access scopes through useCasePathToScopes, which accepts only paths matching
 * the distribute/ or distribution/ patterns and throws for anything else.
 */
package org.talleto.servicetrust.distribution;

import java.util.Collections;
import java.util.List;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.security.access.GenericTokenSpec;
import org.talleto.api.security.access.TokenSpec;
import org.talleto.servicetrust.ServiceTrustService;
import org.talleto.servicetrust.ServiceTrustTokenData;
import org.talleto.servicetrust.ServiceTrustUrls;
import org.talleto.servicetrust.ServiceTrustUseCase;
import org.talleto.servicetrust.TokenExtension;
import org.talleto.servicetrust.TokenSpecServiceInboundBase;
import org.jfrog.access.common.PermissionScope;
import org.jfrog.access.common.PermissionScopeResourceType;
import org.jfrog.access.common.ServiceId;
import org.jfrog.access.common.v2.Action;
import org.jfrog.common.JsonUtils;

/**
 * Distribution specific implementation of Service Trust tokens operations.
 */
@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class DistributionTokenSpecService extends TokenSpecServiceInboundBase {

    public static final String DISTRIBUTION_GENERIC_TOKEN_PATTERN = "^distribution$";
    /**
     * Used with String.matches, which must match the whole path: distribute/rb1 matches, while
     * distributes/rb1 does not because the slash must follow directly.
     */
    public static final String DISTRIBUTE_TOKEN_PATTERN = "^distribute/.*";
    /**
     * A path such as distribution/res matches here, but a plain distribution path matches neither
     * this pattern nor the distribute one.
     */
    public static final String DISTRIBUTION_SPECIFIC_SCOPE_TOKEN_PATTERN = "^distribution/.*";

    /**
     * The only instance, since the constructor is private.
     */
    public static final DistributionTokenSpecService DISTRIBUTION_TOKEN_SPEC_SERVICE = new DistributionTokenSpecService();

    /**
     * Internal execute scope whose string form is added to exchange tokens for distribute/ paths,
     * together with the release-bundles scope below.
     */
    public static final PermissionScope INTRANSIT_SCOPE_TOKEN = PermissionScope.create(PermissionScopeResourceType.INTERNAL,
            "_intransit", "admin", Action.EXECUTE);
    public static final PermissionScope RELEASE_BUNDLES_V2_JFDS_SCOPE_TOKEN = PermissionScope.create(PermissionScopeResourceType.INTERNAL,
                    "*release-bundles-v2-jfds", "admin", Action.EXECUTE);

    @Override
    @NonNull
    protected String getUseCasePathForScope(@NonNull String scope) {
        // Reuses the list-based lookup, so a single scope goes through the same filter and the
        // same missing-scope error.
        return getUseCaseFromPairScope(Collections.singletonList(scope));
    }

    @Override
    @NonNull
    protected String getUseCaseFromPairScope(@NonNull List<String> scopes) {
        // The first scope containing the distribution use-case name is used and the rest are
        // ignored. If no scope contains that name, an IllegalArgumentException is raised.
        assertScopesExist(scopes);

        // it is expected to have only 1 related scope to distribution or distribute
        return scopes.stream()
                .filter(scope -> scope.contains(ServiceTrustUseCase.DISTRIBUTION.getName()))
                // trim Service Trust specific scope prefix and suffix
                .findFirst()
                .map(this::getSimpleScope)
                .orElseThrow(() -> new IllegalArgumentException("Pair's token scope is missing"));
    }

    /**
     * The token data's subject is both subject and audience, and the spec uses the default master
     * expiry and is refreshable. The pairing URLs travel in the extension so the master token can
     * later be refreshed.
     */
    @Override
    @NonNull
    public TokenSpec<GenericTokenSpec> createMasterTokenSpec(
            @NonNull ServiceTrustTokenData tokenData, @NonNull String useCasePath, @NonNull ServiceTrustUrls urls) {

        // initialize specs
        TokenSpec<GenericTokenSpec> spec = GenericTokenSpec.create(tokenData.subject());
        spec.audience(Collections.singletonList(tokenData.subject()));
        spec.expiresIn(ServiceTrustService.DEFAULT_MASTER_TOKEN_EXPIRATION_TIME_IN_SECS);

        // add applied-permissions/service/<usecase>:* scope on the left
        final String appliedPermissionsScope = String.format("internal:applied-permissions/service/%s:*",
                ServiceTrustUseCase.DISTRIBUTION.getName());
        // The applied-permissions scope comes first and the pairing token's own scope second, so
        // the token carries both.
        spec.scope(List.of(appliedPermissionsScope, tokenData.scope()));
        spec.refreshable(true);
        // Provide extensions needed for refresh master token, with the "revocable" flag set.
        TokenExtension newExtension = new TokenExtension(urls.base(), urls.exchange(), urls.pairing(), true);
        // Serialized to JSON text, the form spec.extension takes.
        String extension = JsonUtils.getInstance().valueToString(newExtension);
        spec.extension(extension);

        log.debug("Creating master token spec: {}", spec);
        return spec;
    }

    /**
     * The Artifactory service's formatted name serves as both subject and audience. The token is
     * not refreshable and uses the default exchange expiry. An unsupported use-case path makes
     * useCasePathToScopes throw, so no spec is returned.
     */
    @Override
    @NonNull
    public TokenSpec<GenericTokenSpec> createExchangeTokenSpec(@NonNull ServiceId artifactoryServiceId,
                                                               @NonNull String useCasePath) {
        String subject = artifactoryServiceId.getFormattedName();
        TokenSpec<GenericTokenSpec> spec = GenericTokenSpec.create(subject);
        spec.scope(useCasePathToScopes(useCasePath));
        spec.audience(List.of(artifactoryServiceId.getFormattedName()));
        spec.expiresIn(ServiceTrustService.DEFAULT_EXCHANGE_TOKEN_EXPIRATION_TIME_IN_SECS);
        spec.refreshable(false);

        log.debug("Creating exchange token spec: {}", spec);
        return spec;
    }

    /**
     * Transform useCase path to access-token scopes.
     */
    @NonNull
    private List<String> useCasePathToScopes(@NonNull String useCasePath) {
        if (useCasePath.matches(DISTRIBUTE_TOKEN_PATTERN)) {
            // For example, distribute/rb1 yields three scopes: applied-permissions/admin plus the
            // string forms of the intransit and release-bundles internal execute scopes.
            return List.of("applied-permissions/admin", INTRANSIT_SCOPE_TOKEN.toString(), RELEASE_BUNDLES_V2_JFDS_SCOPE_TOKEN.toString());
        } else if (useCasePath.matches(DISTRIBUTION_SPECIFIC_SCOPE_TOKEN_PATTERN)) {
            // For example, distribution/res yields a single annotate scope on that internal
            // resource.
            return List.of(
                    // E.g annotate:distribution/<resource_name>
                    PermissionScope.create(PermissionScopeResourceType.INTERNAL, useCasePath, Action.ANNOTATE).toString());
        } else {
            // Any other path, including a plain distribution path, ends here.
            throw new IllegalArgumentException("Unsupported useCasePath specified: " + useCasePath);
        }
    }
}
