/*
 * Builds an authentication token around a SimpleUser made from UserInfo.ANONYMOUS, whose
 * authorities become the token's authorities.
 */
package org.talleto.security;

import org.talleto.api.security.UserInfoBuilder;
import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * The authentication of the anonymous user ("anonymous", no rights of its own).
 */
public class AnonymousAuthenticationToken extends AbstractAuthenticationToken {

    private final SimpleUser principal;

    public AnonymousAuthenticationToken() {
        this(new SimpleUser(new UserInfoBuilder(UserInfo.ANONYMOUS).build()));
    }

    private AnonymousAuthenticationToken(SimpleUser principal) {
        super(principal.getAuthorities());
        this.principal = principal;
        // AbstractAuthenticationToken starts unauthenticated, so the token is marked authenticated
        // here, for checks that require an authenticated token.
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return "";
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }
}
