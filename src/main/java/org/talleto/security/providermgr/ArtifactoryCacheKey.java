package org.talleto.security.providermgr;

import java.util.Objects;

import org.talleto.security.props.auth.model.TokenType;

/**
 * Key of cached outgoing tokens: the user, the Authorization header of its request and the
 * repository. A bearer header gives the bearer token to reuse.
 */
public abstract class ArtifactoryCacheKey {

    private static final String BEARER_PREFIX = "Bearer ";

    private final String user;
    private final String authHeader;
    private final String repoKey;
    private final String bearerToken;

    /**
     * @param bearerToken a bearer token to reuse, null to take it from the Authorization header
     */
    protected ArtifactoryCacheKey(String user, String authHeader, String repoKey, String bearerToken) {
        this.user = user;
        this.authHeader = authHeader;
        this.repoKey = repoKey;
        this.bearerToken = bearerToken;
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

    /**
     * @return the bearer token given, or the one of the Authorization header, null if none
     */
    public String getBearerToken() {
        if (bearerToken != null) {
            return bearerToken;
        }
        if (authHeader != null && authHeader.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length())) {
            return authHeader.substring(BEARER_PREFIX.length()).trim();
        }
        return null;
    }

    /**
     * @return where new tokens for this key come from
     */
    public abstract ProviderMgr getProviderMgr();

    public abstract TokenType getTokenType();

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ArtifactoryCacheKey that = (ArtifactoryCacheKey) o;
        return Objects.equals(user, that.user) && Objects.equals(authHeader, that.authHeader)
                && Objects.equals(repoKey, that.repoKey) && Objects.equals(bearerToken, that.bearerToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, authHeader, repoKey, bearerToken);
    }
}
