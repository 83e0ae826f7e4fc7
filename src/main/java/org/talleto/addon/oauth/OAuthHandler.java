package org.talleto.addon.oauth;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import org.talleto.security.props.auth.model.OauthModel;

/**
 * Sign-in through outside OAuth providers.
 */
public interface OAuthHandler {

    /**
     * Handles a sign-in request of a package client.
     *
     * @return the response to send back (a JAX-RS response), or null when OAuth is not available
     */
    Object handleLogin(String method, String name, String path, HttpServletRequest request,
            SsoLoginModel ssoLoginModel);

    /**
     * @return the name of the provider that handles npm sign-in, empty when none
     */
    Optional<String> getNpmLoginHandler();

    /**
     * Exchanges the basic credentials for a token of the given provider.
     *
     * @return the token model, an error model on failure, or null when OAuth is not available
     */
    OauthModel getCreateToken(String providerName, String basicAuth);
}
