/*
 * Picks a token model for the authentication in the current Spring Security context. It checks, in
 * order, for an existing OAuth authentication model, then an access token carried by the
 * authentication, then a non-blank bearer token on the cache key, and finally fetches and stores a
 * new token through the key's provider manager. The first case that applies returns immediately.
 * AuthenticationModel instances are returned where an OauthModel is declared. The finally block
 * only logs when the fetched result is an error model and never changes what is returned.
 */
package org.talleto.security.token;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.talleto.security.access.AccessTokenAuthentication;
import org.talleto.security.authentication.OauthAuthentication;
import org.talleto.security.props.auth.model.AuthenticationModel;
import org.talleto.security.props.auth.model.OauthDockerErrorModel;
import org.talleto.security.props.auth.model.OauthErrorModel;
import org.talleto.security.props.auth.model.OauthModel;
import org.talleto.security.props.auth.model.TokenManagerKey;
import org.talleto.security.providermgr.ArtifactoryCacheKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class ArtifactoryTokenProvider {
    private static final Logger log = LoggerFactory.getLogger(ArtifactoryTokenProvider.class);

    /**
     * Retrieve or generate a token (bearer or OAuth) for the current authentication.
     *
     * @param artifactoryCacheKey additional metadata to help to generate/retrieve tokens.
     * @return oauthModel
     */
    public OauthModel getToken(@NonNull ArtifactoryCacheKey artifactoryCacheKey) {
        AuthenticationModel authenticationModel;
        // Stays null on every early return and when the fetch throws, so the finally check only
        // sees a model that actually came from the provider manager.
        OauthModel oauthModel = null;

        try {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            String username = authentication.getName();
            // If the context contains an oauth authentication, re-use the existing one.
            if (authentication instanceof OauthAuthentication) {
                log.debug("Found Oauth type authentication for user: '{}'", username);
                // The model already held by the OAuth authentication is returned as is, with no
                // new token generated.
                return ((OauthAuthentication) authentication).getModel();
            }

            if (authentication instanceof AccessTokenAuthentication) {
                // we have a pre-initialized accessToken
                log.debug("Found AccessToken type authentication for user: '{}'", username);
                authenticationModel = new AuthenticationModel();
                // The raw access token value is wrapped so callers get the same model type as for
                // a bearer token.
                authenticationModel.setToken(((AccessTokenAuthentication)authentication).getAccessTokenValue());
                return authenticationModel;
            }
            // Try to re-import an existing bearer token
            String bearerToken = artifactoryCacheKey.getBearerToken();
            // A null, empty or whitespace-only bearer token falls through to generating a new
            // token.
            if (StringUtils.isNotBlank(bearerToken)) {
                log.debug("Got a bearer token for user: '{}', returning the same one", artifactoryCacheKey.getUser());
                authenticationModel = new AuthenticationModel();
                authenticationModel.setToken(bearerToken);
                return authenticationModel;
            }

            log.trace("Generating token for user: '{}'", artifactoryCacheKey.getUser());
            // The cache entry is keyed by the context's authentication name plus the key's token
            // type. The log lines, by contrast, print the cache key's own user.
            oauthModel = artifactoryCacheKey.getProviderMgr().fetchAndStoreTokenFromProvider(new TokenManagerKey(username,
                    artifactoryCacheKey.getTokenType()));
            return oauthModel;
        } finally {
            // Error models are only traced here; they are still returned to the caller.
            if (oauthModel instanceof OauthErrorModel || oauthModel instanceof OauthDockerErrorModel) {
                log.trace("An error occurred while trying to generate token for user: '{}'", artifactoryCacheKey.getUser());
            }
        }
    }
}
