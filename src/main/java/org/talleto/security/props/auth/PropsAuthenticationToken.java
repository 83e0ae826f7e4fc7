/*
 * Holds a login attempt by user property: the principal, which property was used, and its value as
 * the credentials.
 */
package org.talleto.security.props.auth;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * A login by a user property: the property key (e.g. "apiKey") and its value as the credentials.
 */
public class PropsAuthenticationToken extends AbstractAuthenticationToken {

    private final Object principal;
    private final String propsKey;
    private final String propsValue;

    public PropsAuthenticationToken(Object principal, String propsKey, String propsValue,
            Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.principal = principal;
        this.propsKey = propsKey;
        // Unlike the other authentication classes here, it never calls setAuthenticated(true), so
        // it stays unauthenticated (the Spring default) even when authorities are given.
        this.propsValue = propsValue;
    }

    /**
     * Names which property the value belongs to; getCredentials returns only the value, without
     * the key.
     */
    public String getPropsKey() {
        return propsKey;
    }

    @Override
    public Object getCredentials() {
        return propsValue;
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }
}
