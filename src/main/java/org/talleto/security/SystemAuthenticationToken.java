/*
 * Builds an authenticated token whose principal is a SimpleUser wrapping a newly built admin
 * UserInfo. The token grants ROLE_USER and ROLE_ADMIN directly, rather than reading them from that
 * user.
 */
package org.talleto.security;

import java.util.List;

import org.talleto.api.security.UserInfoBuilder;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * The authentication of the system user ("_system_", an administrator) that internal work runs
 * as.
 */
public class SystemAuthenticationToken extends AbstractAuthenticationToken {

    static final String SYSTEM_USERNAME = "_system_";

    private final SimpleUser principal;

    public SystemAuthenticationToken() {
        this(SYSTEM_USERNAME);
    }

    /**
     * Package-private, so code in this package can create a system login under another name.
     * setAuthenticated(true) is needed because AbstractAuthenticationToken starts unauthenticated.
     */
    SystemAuthenticationToken(String username) {
        super(List.of(new SimpleGrantedAuthority(SimpleUser.ROLE_USER),
                new SimpleGrantedAuthority(SimpleUser.ROLE_ADMIN)));
        this.principal = new SimpleUser(new UserInfoBuilder(username).admin(true).build());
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
