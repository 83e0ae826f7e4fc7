// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.auth;

import java.util.Set;

import org.jfrog.access.rest.user.UserWithGroups;
import org.jfrog.access.user.UsersUtil.BuiltInUserProperty;

/**
 * A logged-in user: the user record with its groups, its built-in properties (admin, profile
 * rights...) and, for a token login, the token's scopes (empty for a password login).
 */
public record UserPrincipal(UserWithGroups user, Set<BuiltInUserProperty> userProperties, Set<String> tokenScopes)
        implements AccessPrincipal {

    public UserPrincipal {
        userProperties = userProperties == null ? Set.of() : Set.copyOf(userProperties);
        tokenScopes = tokenScopes == null ? Set.of() : Set.copyOf(tokenScopes);
    }

    @Override
    public String getName() {
        return user.getUsername();
    }
}
