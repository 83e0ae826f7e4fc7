package org.talleto.security.access;

import org.talleto.security.SimpleUser;
import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * The result of a password login checked by the sign-in server: the user it answered.
 */
public class AccessResponseAuthentication extends AbstractAuthenticationToken {

    private final SimpleUser principal;

    public AccessResponseAuthentication(boolean authenticated, SimpleUser principal) {
        super(principal.getAuthorities());
        this.principal = principal;
        setAuthenticated(authenticated);
    }

    @Override
    public Object getCredentials() {
        return principal.getPassword();
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }
}
