// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.model;

import java.util.Objects;

/**
 * Identifies a cached token: the user, the authorization header it came with, the repository and
 * the kind of token.
 */
public class PackageAuthTokenCacheKey {
    private final String user;
    private final String authHeader;
    private final String repoKey;
    private final PackageTokenType tokenType;

    public PackageAuthTokenCacheKey(String user, String authHeader, String repoKey, PackageTokenType tokenType) {
        this.user = user;
        this.authHeader = authHeader;
        this.repoKey = repoKey;
        this.tokenType = tokenType;
    }

    public String getUser() {
        return user;
    }

    public String getAuthHeader() {
        return authHeader;
    }

    public String getRepoKey() {
        return repoKey;
    }

    public PackageTokenType getTokenType() {
        return tokenType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PackageAuthTokenCacheKey that)) {
            return false;
        }
        return Objects.equals(user, that.user) && Objects.equals(authHeader, that.authHeader)
                && Objects.equals(repoKey, that.repoKey) && tokenType == that.tokenType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, authHeader, repoKey, tokenType);
    }
}
