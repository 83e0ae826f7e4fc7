/*
 * Handles the curation side of service-trust pairing and token exchange through one shared
 * instance. Most operations first check through the curation addon that curation is enabled. They
 * then either delegate to the inbound base class or build exchange requests whose target is the
 * curation use-case name plus the stored namespace. Master token data flows from an exchange
 * response into encrypted ServiceTrustToken fields and is saved as JSON settings on the addon.
 * Later updates and deletions read those settings back, change the token and save them again.
 */
package org.talleto.servicetrust.curation;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.curation.CurationAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.access.GenericTokenSpec;
import org.talleto.api.security.access.TokenSpec;
import org.talleto.servicetrust.ExchangeTokenRequest;
import org.talleto.servicetrust.ExchangeTokenResponse;
import org.talleto.servicetrust.ServiceTrust;
import org.talleto.servicetrust.ServiceTrustToken;
import org.talleto.servicetrust.ServiceTrustTokenData;
import org.talleto.servicetrust.ServiceTrustUrls;
import org.talleto.servicetrust.ServiceTrustUseCase;
import org.talleto.servicetrust.TokenExtension;
import org.talleto.servicetrust.TokenSpecOutboundService;
import org.talleto.servicetrust.TokenSpecServiceInboundBase;
import org.jfrog.access.common.ServiceId;
import org.jfrog.access.token.JwtAccessToken;
import org.jfrog.common.ClockUtils;
import org.jfrog.common.JsonUtils;

/**
 * Service trust token spec service for curation.
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class CurationTokenSpecService extends TokenSpecServiceInboundBase implements TokenSpecOutboundService {

    /**
     * The private constructor leaves this as the only instance.
     */
    public static final CurationTokenSpecService CURATION_TOKEN_SPEC_SERVICE = new CurationTokenSpecService();

    @Override
    public TokenSpec<GenericTokenSpec> createPairingTokenSpec(@NonNull ServiceTrustTokenData tokenData,
                                                              @NonNull ServiceTrust trust,
                                                              @NonNull ServiceTrustUrls urls) {
        // Creating a pairing spec only needs curation as a service. The storage and
        // exchange-request operations below require the stronger with-trust check.
        assertCurationEnabled();
        return super.createPairingTokenSpec(tokenData, trust, urls);
    }

    @Override
    public TokenSpec<GenericTokenSpec> createMasterTokenSpec(@NonNull ServiceTrustTokenData tokenData,
                                                             @NonNull String useCasePath, @NonNull ServiceTrustUrls urls) {
        assertCurationEnabled();
        return super.createMasterTokenSpec(tokenData, useCasePath, urls);
    }

    @Override
    public void storeMasterTokenData(ExchangeTokenResponse response, TokenExtension extension) {
        assertCurationEnabledWithTrust();
        // Refuses to overwrite an existing pairing: a stored paired token must be removed first.
        assertInstanceNotPaired();
        // process scope to get the namespace
        String scope = response.getScope();
        // The scope is space-separated, and the first entry mentioning the curation name, in
        // simple form, carries the namespace. For a simple scope of "<curation name>/team-a" the
        // replacements below leave "team-a". A bare curation name leaves an empty namespace.
        String[] tokens = scope.split(" ");
        String tokenWithNamespace = getUseCaseFromPairScope(Arrays.asList(tokens));
        String namespace = tokenWithNamespace.replace(ServiceTrustUseCase.CURATION.getName() + "/", "");
        namespace = namespace.replace(ServiceTrustUseCase.CURATION.getName(), "");
        namespace = namespace.replace("internal:", "");

        // Settings are saved with enabled false, so pairing alone leaves curation switched off.
        // The URLs come from the extension because the response has no URL fields.
        CurationSettings settings = CurationSettings.builder()
                .jfrogServiceTrustToken(buildCurationMasterToken(response)
                        .baseUrl(extension.getBaseUrl())
                        .exchangeUrl(extension.getExchangeUrl())
                        .build())
                .jfrogCurationNamespace(namespace)
                .enabled(false)
                .build();
        getCurationAddon().saveSettings(JsonUtils.getInstance().writeValueAsString(settings));
    }

    @Override
    public void updateMasterTokenData(ExchangeTokenResponse response) {
        assertCurationEnabledWithTrust();
        // If the addon has no stored settings, nothing is saved. Otherwise only the token is
        // replaced, and the stored base and exchange URLs, namespace and enabled flag are kept.
        getCurationAddon().getCurationSettings()
                .map(s -> JsonUtils.getInstance().readValue(s, CurationSettings.class))
                .map(settings -> settings.toBuilder().jfrogServiceTrustToken(buildCurationMasterToken(response)
                        .baseUrl(settings.jfrogServiceTrustToken().baseUrl())
                        .exchangeUrl(settings.jfrogServiceTrustToken().exchangeUrl())
                        .build()).build())
                .ifPresent(settings -> getCurationAddon()
                        .saveSettings(JsonUtils.getInstance().writeValueAsString(settings)));
    }

    /**
     * Returns a builder rather than a token so callers can add the base and exchange URLs. The
     * access token, type, scope and id are encrypted, and the refresh time is set to now.
     * expires_in becomes a lifetime in milliseconds, so 3600 seconds becomes 3,600,000.
     */
    private ServiceTrustToken.ServiceTrustTokenBuilder buildCurationMasterToken(ExchangeTokenResponse response) {
        return ServiceTrustToken.builder()
                .accessToken(encrypt(response.getAccessToken()))
                .lastRefreshDateMillis(ClockUtils.epochMillis())
                .expirationInMillis(TimeUnit.SECONDS.toMillis(response.getExpiresIn()))
                .tokenType(encrypt(response.getTokenType()))
                .scope(encrypt(response.getScope()))
                .tokenId(encrypt(response.getTokenId()));
    }

    @Override
    public TokenSpec<GenericTokenSpec> createExchangeTokenSpec(ServiceId artifactoryServiceId, String useCasePath) {
        assertCurationEnabled();
        return super.createExchangeTokenSpec(artifactoryServiceId, useCasePath);
    }

    @Override
    public ExchangeTokenRequest createExchangeTokenRequest(String subject, JwtAccessToken jwt) {
        assertCurationEnabledWithTrust();
        // The target is the first curation scope of the incoming token, in simple form.
        String updatedUseCasePath = getUseCaseFromPairScope(jwt.getScope());
        return new ExchangeTokenRequest(subject, updatedUseCasePath);
    }

    @Override
    public ExchangeTokenRequest createMasterTokenExchangeRefreshRequest(String subject) {
        assertCurationEnabledWithTrust();
        String namespace = getCurationAddon().getNamespace();
        // The target is "<curation name>/<namespace>", using the addon's current namespace.
        return new ExchangeTokenRequest(subject, String.join("/", ServiceTrustUseCase.CURATION.getName(), namespace));
    }

    @Override
    public ExchangeTokenRequest createScopedTokenExchangeRequest(String subject, String... scopes) {
        assertCurationEnabledWithTrust();
        String namespace = getCurationAddon().getNamespace();
        // The target has the form "<curation name>/<namespace>:scoped".
        String target = String.format("%s/%s:%s",
                ServiceTrustUseCase.CURATION.getName(),
                namespace,
                "scoped");
        return new ExchangeTokenRequest(subject, target);
    }

    @Override
    public Optional<String> getAuthenticationToken(String baseUrl) {
        assertCurationEnabledWithTrust();
        return getCurationAddon().getPairedToken();
    }

    @Override
    public void deleteAuthenticationToken(String baseUrl) {
        assertCurationEnabledWithTrust();
        // Clears the token only when a stored one exists and its base URL equals the argument; two
        // nulls count as equal. The namespace and the other settings are written back unchanged.
        getCurationAddon().getCurationSettings()
                .map(s -> JsonUtils.getInstance().readValue(s, CurationSettings.class))
                .filter(settings -> settings.jfrogServiceTrustToken() != null
                        && Objects.equals(settings.jfrogServiceTrustToken().baseUrl(), baseUrl))
                .ifPresent(settings -> getCurationAddon()
                        .saveSettings(JsonUtils.getInstance()
                                .writeValueAsString(settings.toBuilder()
                                        .jfrogServiceTrustToken(null)
                                        .build())));
    }

    @Override
    public Collection<ServiceTrustToken> getPairedInstances() {
        // There is no curation check here, so the listing works even when curation is disabled.
        return getCurationAddon().getPairedInstance()
                .stream()
                // For each paired instance, build a ServiceTrustToken holding only its base url
                .map(url -> ServiceTrustToken.builder().baseUrl(url).build())
                .toList();
    }

    @NonNull
    @Override
    protected String getUseCasePathForScope(@NonNull String scope) {
        // A curation use case gets a freshly generated namespace appended, so "<curation name>"
        // becomes "<curation name>/<generated>". Other use cases pass through unchanged.
        String useCasePath = getUseCaseFromPairScope(Collections.singletonList(scope));
        return ServiceTrustUseCase.CURATION.matches(useCasePath)
                ? generateWithNamespace(useCasePath)
                : useCasePath;
    }

    /**
     * Determines the use case from the first curation related scope, in its simple scope form.
     *
     * @param scopes - artifactory request claims
     * @return the use case path / namespace or throws an exception if there are no scopes related to curation
     */
    @Override
    @NonNull
    protected String getUseCaseFromPairScope(@NonNull List<String> scopes) {
        // Matching is by substring, so any scope containing the curation name qualifies, and list
        // order decides which one wins.
        assertScopesExist(scopes);
        return scopes.stream()
                .filter(scope -> scope.contains(ServiceTrustUseCase.CURATION.getName()))
                .findFirst()
                .map(this::getSimpleScope)
                .orElseThrow(() -> new IllegalArgumentException("Pair's token does not have a curation related scope"));
    }

    /**
     * Checks isCurationAsService, which gates spec creation. The with-trust variant below gates
     * every operation that reads or writes stored trust data.
     */
    private void assertCurationEnabled() {
        if (!getCurationAddon().isCurationAsService()) {
            throw new IllegalStateException("Curation is not enabled on this instance");
        }
    }

    private void assertCurationEnabledWithTrust() {
        if (!getCurationAddon().isCurationWithTrustEnabled()) {
            throw new IllegalStateException("Curation is not enabled on this instance");
        }
    }

    private String generateWithNamespace(@NonNull String useCaseWithoutNamespace) {
        CurationAddon curationAddon = getCurationAddon();
        return String.join("/", useCaseWithoutNamespace, curationAddon.generateNamespace());
    }

    private CurationAddon getCurationAddon() {
        // The addon is resolved through the application context on every call rather than held in
        // a field. The cast relies on addonByType returning a CurationAddon.
        return (CurationAddon) ContextHelper.get().beanForType(AddonsManager.class).addonByType(CurationAddon.class);
    }

    private void assertInstanceNotPaired() {
        if (getCurationAddon().getPairedToken().isPresent()) {
            throw new IllegalStateException("Failed to pair with curation instance, please unpair first");
        }
    }

}
