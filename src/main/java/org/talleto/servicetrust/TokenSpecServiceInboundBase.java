/*
 * Builds the token specs that let a remote instance pair with this instance and then access it.
 * There is a five-minute non-refreshable pairing spec scoped to one use case and a refreshable
 * master spec with admin and internal use-case scopes. There is also a one-hour non-refreshable
 * exchange spec for deriving scoped tokens. Subclasses decide how a scope maps to a use case path,
 * and the rest are helpers for scope checks, encryption and converting stored tokens.
 */
package org.talleto.servicetrust;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.access.GenericTokenSpec;
import org.talleto.api.security.access.TokenSpec;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.descriptor.authentication.AuthenticationToken;
import org.talleto.util.CollectionUtils;
import org.jfrog.access.common.ServiceId;
import org.jfrog.common.JsonUtils;

/**
 * Service for creating token specifications for a remote instance to pair with this one and access it with access
 * tokens
 */
@Slf4j
public abstract class TokenSpecServiceInboundBase implements TokenSpecInboundService {

    protected static final String LIMITED_SCOPE = "scoped";
    public static final String PAIRING_TOKEN_SCOPES_NULL_OR_EMPTY_ERROR = "Pairing token scopes can not be null or empty";

    /**
     * @param tokenData        subject, artifactory service id and scopes
     * @param trust            service trust
     * @param urls             service trust urls
     * @return This returns the token spec of the Artifactory instance that makes the request for pairing
     */

    @Override
    public TokenSpec<GenericTokenSpec> createPairingTokenSpec(@NonNull ServiceTrustTokenData tokenData, @NonNull ServiceTrust trust,
                                            @NonNull ServiceTrustUrls urls) {
        // The subclass maps the requested scope to a use case path, which is wrapped by
        // PAIRING_SCOPE_PATTERN; e.g. distribution gives
        // internal:service-trust/pairing/distribution:x.
        String useCasePath = getUseCasePathForScope(tokenData.scope());
        var simpleScope = String.format(ServiceTrustService.PAIRING_SCOPE_PATTERN, useCasePath);
        TokenSpec spec = GenericTokenSpec.create(tokenData.subject());
        spec.audience(Collections.singletonList(tokenData.artifactoryServiceId().getFormattedName()));
        // 300 seconds, and with refreshable false below, the pairing token cannot be extended past
        // that.
        spec.expiresIn(ServiceTrustService.DEFAULT_PAIRING_TOKEN_EXPIRATION_TIME_IN_SECS);
        spec.scope(Collections.singletonList(simpleScope));
        spec.refreshable(false);
        // The URLs are serialized as JSON with base_url, exchange_url and pairing_url keys and
        // revocable true, then attached as the extension.
        TokenExtension tokenExtension = new TokenExtension(urls.base(), urls.exchange(), urls.pairing(), true);
        String extension = JsonUtils.getInstance().valueToString(tokenExtension);
        spec.extension(extension);
        return spec;
    }

    @NonNull
    protected abstract String getUseCasePathForScope(@NonNull String scope) ;

    @NonNull
    protected abstract String getUseCaseFromPairScope(@NonNull List<String> scopes);


    @Override
    public TokenSpec<GenericTokenSpec> createMasterTokenSpec(@NonNull ServiceTrustTokenData tokenData,
                                           @NonNull String useCasePath, @NonNull ServiceTrustUrls urls) {
        // Subject and audience are both the token data's subject, unlike the pairing spec, whose
        // audience is the service id.
        TokenSpec spec = GenericTokenSpec.create(tokenData.subject());
        spec.audience(Collections.singletonList(tokenData.subject()));
        spec.expiresIn(ServiceTrustService.DEFAULT_MASTER_TOKEN_EXPIRATION_TIME_IN_SECS);
        // Scopes are, in order, subject:admin, the internal use-case scope and the caller's scope;
        // e.g. subject s, path distribution and scope x give s:admin, internal:distribution, x.
        var adminScope = tokenData.subject() + ":admin";
        var requiredScope = createRequiredInternalScope(useCasePath);
        spec.scope(Arrays.asList(adminScope, requiredScope, tokenData.scope()));
        spec.refreshable(true);
        TokenExtension newExtension = new TokenExtension(urls.base(), urls.exchange(), urls.pairing(), true);
        String extension = JsonUtils.getInstance().valueToString(newExtension);
        spec.extension(extension);
        return spec;
    }

    @Override
    @NonNull
    public String createRequiredInternalScope(@NonNull String useCasePath) {
        // Idempotent: a path that already starts with internal: comes back unchanged, so it never
        // gets a doubled prefix.
        if (useCasePath.startsWith(ServiceTrustService.INTERNAL_SCOPE_PREFIX)) {
            return useCasePath;
        }
        return ServiceTrustService.INTERNAL_SCOPE_PREFIX + useCasePath;
    }

    /**
     * This TokenSpec can be used with the exchange endpoint to create scoped tokens when needed
     *
     * @param artifactoryServiceId artifactory service id
     * @param useCasePath         use case of implementing service
     * @return token spec
     */
    @Override
    public TokenSpec<GenericTokenSpec> createExchangeTokenSpec(ServiceId artifactoryServiceId, String useCasePath) {
        // The service id is subject, audience and owner of the admin scope. Scopes are only
        // id:admin and the internal use-case scope, and the token lasts one hour and is not
        // refreshable.
        String subject = artifactoryServiceId.getFormattedName();
        TokenSpec spec = GenericTokenSpec.create(subject);
        spec.audience(List.of(artifactoryServiceId.getFormattedName()));
        spec.expiresIn(ServiceTrustService.DEFAULT_EXCHANGE_TOKEN_EXPIRATION_TIME_IN_SECS);
        var adminScope = artifactoryServiceId.getFormattedName() + ":admin";
        var requiredScope = createRequiredInternalScope(useCasePath);
        List<String> scopeList = List.of(adminScope, requiredScope);
        spec.scope(scopeList);
        spec.refreshable(false);
        String extension = JsonUtils.getInstance().valueToString(TokenExtension.REVOCABLE_TOKEN); //this defines if the token can be revoked
        spec.extension(extension);
        return spec;
    }





    @NonNull
    protected String getSimpleScope(String fullScope) {
        // Undoes the pairing scope pattern; e.g. internal:service-trust/pairing/distribution:x
        // becomes distribution. replace deletes every occurrence of each string, not only at the
        // ends.
        return fullScope
                .replace("internal:service-trust/pairing/", "")
                .replace(":x", "");
    }




    protected String encrypt(String toEncrypt) {
        // Delegates to CryptoHelper.encryptIfNeeded with the Artifactory home from the application
        // context.
        return CryptoHelper.encryptIfNeeded(ContextHelper.get().getArtifactoryHome(), toEncrypt);
    }


    protected void assertScopesExist(List<String> scopes) {
         // Null and empty lists are both rejected with IllegalArgumentException.
         if ( CollectionUtils.isNullOrEmpty(scopes)) {
            throw new IllegalArgumentException(PAIRING_TOKEN_SCOPES_NULL_OR_EMPTY_ERROR);
        }
    }

    protected ServiceTrustToken toServiceTrustToken(AuthenticationToken token) {
        // A null stored token maps to null; otherwise each of the record's eight fields is copied
        // from the stored token.
        return token == null ? null : ServiceTrustToken
                .builder()
                .accessToken(token.getAccessToken())
                .baseUrl(token.getBaseUrl())
                .tokenId(token.getTokenId())
                .tokenType(token.getTokenType())
                .exchangeUrl(token.getExchangeUrl())
                .expirationInMillis(token.getExpirationInMillis())
                .lastRefreshDateMillis(token.getLastRefreshDateMillis())
                .scope(token.getScope())
                .build();
    }

}
