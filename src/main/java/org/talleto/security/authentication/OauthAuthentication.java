/*
 * Carries a login completed through an OAuth provider as a Spring Security authentication, already
 * marked authenticated, with the provider's answer kept alongside the principal and credentials.
 */
package org.talleto.security.authentication;

import java.util.Collection;

import org.talleto.security.props.auth.model.OauthModel;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * An authentication through an OAuth provider, with the token the provider answered.
 */
public class OauthAuthentication extends AbstractAuthenticationToken {

    private final Object principal;
    private final Object credentials;
    /**
     * Transient, so a serialized and restored authentication has a null model even though
     * principal and credentials survive.
     */
    private final transient OauthModel model;

    public OauthAuthentication(Object principal, Object credentials, Collection<? extends GrantedAuthority> authorities,
            OauthModel model) {
        super(authorities);
        this.principal = principal;
        this.credentials = credentials;
        this.model = model;
        // Marked authenticated at once; this class runs no check of its own.
        setAuthenticated(true);
    }

    public OauthModel getModel() {
        return model;
    }

    @Override
    public Object getCredentials() {
        return credentials;
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }
}
