/*
 * Cache key that adds a token type to the base key and always supplies a new OAuth provider
 * manager. Two keys are equal only when they have the same concrete class, the base class finds
 * them equal, and their token types match. hashCode mixes the token type into the base hash, so
 * equal keys always hash alike.
 */
package org.talleto.ph;

import java.util.Objects;

import org.talleto.security.props.auth.model.TokenType;
import org.talleto.security.providermgr.ArtifactoryCacheKey;
import org.talleto.security.providermgr.OAuthProviderMgr;
import org.talleto.security.providermgr.ProviderMgr;

public class PackageHandlerCacheKey extends ArtifactoryCacheKey {
    private final TokenType tokenType;

    public PackageHandlerCacheKey(String user, String authHeader, String repoKey, TokenType tokenType) {
        // The base class's fourth argument is always null here; the token type is kept in this
        // class instead.
        super(user, authHeader, repoKey, null);
        this.tokenType = tokenType;
    }

    @Override
    public ProviderMgr getProviderMgr() {
        return new OAuthProviderMgr();
    }

    @Override
    public TokenType getTokenType() {
        return tokenType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because of the getClass comparison, a plain ArtifactoryCacheKey never equals this
        // subclass, even when their shared fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        PackageHandlerCacheKey that = (PackageHandlerCacheKey) o;
        return tokenType == that.tokenType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), tokenType);
    }
}
