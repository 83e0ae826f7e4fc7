/*
 * Adapts package-level login calls to the platform OAuth handler. The optional package login model
 * is copied into an SsoLoginModel, and the call is delegated with the result cast to a JAX-RS
 * Response.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.model.sso.PackageSsoLoginModel;
import com.jfrog.ph.acl.service.PackageOAuthHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

import javax.annotation.Nullable;

import org.talleto.addon.oauth.OAuthHandler;
import org.talleto.addon.oauth.SsoLoginModel;

public class PackageOAuthHandlerImpl implements PackageOAuthHandler {
    private final OAuthHandler oAuthHandler;

    public PackageOAuthHandlerImpl(OAuthHandler oAuthHandler) {
        this.oAuthHandler = oAuthHandler;
    }

    @Override
    public Response handleLogin(String method, String name, String path,
                                     HttpServletRequest request, @Nullable PackageSsoLoginModel packageSsoLoginModel) {

        // A null package model becomes a null SsoLoginModel; otherwise only name and password are
        // copied.
        SsoLoginModel loginModel = Optional.ofNullable(packageSsoLoginModel).map(pkg -> {
            SsoLoginModel model = new SsoLoginModel();
            model.setName(pkg.getName());
            model.setPassword(pkg.getPassword());
            return model;
        }).orElse(null);

        // The cast throws ClassCastException if the handler returns anything other than a
        // Response.
        return (Response) oAuthHandler.handleLogin(method, name, path, request, loginModel);
    }

    @Override
    public Optional<String> getNpmLoginHandler() {
        return oAuthHandler.getNpmLoginHandler();
    }
}
