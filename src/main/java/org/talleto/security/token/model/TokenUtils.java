/*
 * Static helpers for token requests: checking the username, turning a space-separated audience
 * into a list, choosing an expiry, building read scopes from paths, and choosing and checking a
 * token spec. Invalid input is reported as a TokenRequestException with the InvalidRequest code.
 */
package org.talleto.security.token.model;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.security.access.GenericTokenSpec;
import org.talleto.api.security.access.TokenSpec;
import org.talleto.api.security.access.UserTokenSpec;
import org.talleto.common.ConstantValues;
import org.talleto.security.token.TokenResponseErrorCode;
import org.talleto.security.token.exception.TokenRequestException;

public class TokenUtils {

    @Nonnull
    public static String requireUsername(String username) {
        // Null, empty and whitespace-only usernames are all rejected.
        if (StringUtils.isBlank(username)) {
            throw new TokenRequestException(TokenResponseErrorCode.InvalidRequest, "username is required");
        }
        return username;
    }

    @Nonnull
    public static List<String> audienceToList(@Nullable String audience) {
        if (StringUtils.isBlank(audience)) {
            return Collections.emptyList();
        }
        // Splits on single spaces, so "svc1 svc2" becomes [svc1, svc2]. The list comes from
        // Arrays.asList and cannot grow or shrink.
        return Arrays.asList(audience.split(" "));
    }

    public static long expiresInOrDefault(Long expiresIn) {
        // Falls back to the configured access-token default expiry.
        return expiresInOrDefault(expiresIn, ConstantValues.accessTokenExpiresInDefault.getLong());
    }

    public static long expiresInOrDefault(Long expiresIn, long expiresInDefault) {
        if (expiresIn == null) {
            return expiresInDefault;
        }
        // Zero passes and is returned as 0; only negative values are rejected. For example, null
        // gives the default and -5 throws.
        if (expiresIn < 0L) {
            throw new TokenRequestException(TokenResponseErrorCode.InvalidRequest, "Invalid expires_in value: " + expiresIn);
        }
        return expiresIn;
    }

    public static List<String> createScopeFromPath(List<String> repoPath) {
        // Each path becomes a read scope, so "repo/a" gives "path:repo/a:read".
        return repoPath.stream().map(path -> "path:" + path + ":read").collect(Collectors.toList());
    }

    @SuppressWarnings("rawtypes, unchecked")
    public static TokenSpec<? extends TokenSpec> createTokenSpec(String username) {
        // Names that GenericTokenSpec accepts get a generic spec; all others get a user spec.
        if (GenericTokenSpec.accepts(username)) {
            return GenericTokenSpec.create(username);
        }
        return UserTokenSpec.create(username);
    }

    public static void assertSupportedTokenSpecForCreate(TokenSpec tokenSpec, String serviceIdFormattedName) {
        // A custom audience is allowed only for refreshable tokens with expiry
        if (tokenSpec.isRefreshable() && (tokenSpec.getExpiresIn() == null || tokenSpec.getExpiresIn() > 0L) ||
                targetAudienceIsOnlyThisArtifactoryService(tokenSpec, serviceIdFormattedName)) {
            return;
        }
        throw new TokenRequestException(TokenResponseErrorCode.InvalidRequest,
                "Only refreshable tokens with expiry can have custom audience"
        );
    }

    private static boolean targetAudienceIsOnlyThisArtifactoryService(TokenSpec tokenSpec, String serviceIdFormattedName) {
        List<String> audience = tokenSpec.getAudience();
        // The list must equal a single-element list exactly, so [this-service, other] fails.
        return audience.isEmpty() ||
                audience.equals(Collections.singletonList(serviceIdFormattedName));
    }
}
