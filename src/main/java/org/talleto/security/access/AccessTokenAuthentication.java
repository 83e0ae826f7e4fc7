package org.talleto.security.access;

import java.util.Collection;

import org.talleto.security.SimpleUser;
import org.jfrog.access.token.JwtAccessToken;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * An authentication by access token: the token value as given, its claims and the user it stands
 * for. It is authenticated from the start (the token was verified before it is made).
 */
public class AccessTokenAuthentication extends AbstractAuthenticationToken {

    private final String accessTokenValue;
    private final transient JwtAccessToken accessToken;
    private final SimpleUser principal;

    /**
     * @param authorities the granted authorities, null for those of the user
     */
    public AccessTokenAuthentication(String accessTokenValue, JwtAccessToken accessToken, SimpleUser principal,
            Collection<? extends GrantedAuthority> authorities) {
        super(authorities != null ? authorities : principal.getAuthorities());
        this.accessTokenValue = accessTokenValue;
        this.accessToken = accessToken;
        this.principal = principal;
        setAuthenticated(true);
    }

    public String getAccessTokenValue() {
        return accessTokenValue;
    }

    public JwtAccessToken getAccessToken() {
        return accessToken;
    }

    @Override
    public Object getCredentials() {
        return accessTokenValue;
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }
}
