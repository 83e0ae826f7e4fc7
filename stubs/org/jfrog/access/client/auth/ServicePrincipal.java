// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.auth;

import java.util.Set;

/**
 * A service logged in with a token: its subject and the token's scopes.
 */
public record ServicePrincipal(String name, Set<String> tokenScopes) implements AccessPrincipal {

    public ServicePrincipal {
        tokenScopes = tokenScopes == null ? Set.of() : Set.copyOf(tokenScopes);
    }

    @Override
    public String getName() {
        return name;
    }
}
