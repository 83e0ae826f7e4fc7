/*
 * Provides a Spring service that implements OAuthHandler without doing any OAuth work. Every
 * method ignores its arguments and returns null, an empty list or an empty Optional, so callers
 * must cope with those results.
 */
package org.talleto.sso;

import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.talleto.addon.oauth.OAuthHandler;
import org.talleto.addon.oauth.OAuthLoginUrl;
import org.talleto.addon.oauth.SsoLoginModel;
import org.talleto.security.props.auth.model.OauthModel;
import org.springframework.stereotype.Service;

@Service
public class OAuthHandlerDefaultImpl implements OAuthHandler {

    /**
     * Always null, so no redirect URI is produced for any login response.
     */
    public URI handleLoginResponse(HttpServletRequest request, HttpServletResponse response, boolean isPlatformMode) {
        return null;
    }

    /**
     * The declared JsonProcessingException is never thrown here; the empty list means no provider
     * is reported as active.
     */
    public List<OAuthLoginUrl> getActiveProviders(HttpServletRequest request, HttpServletResponse response,
                                                  boolean isPlatformMode) throws JsonProcessingException {
        return Collections.emptyList();
    }

    @Override
    public Object handleLogin(String method, String name, String path, HttpServletRequest request,
                              SsoLoginModel ssoLoginModel) {
        return null;
    }

    @Override
    public Optional<String> getNpmLoginHandler() {
        return Optional.empty();
    }

    @Override
    public OauthModel getCreateToken(String providerName, String basicAuth) {
        return null;
    }
}
