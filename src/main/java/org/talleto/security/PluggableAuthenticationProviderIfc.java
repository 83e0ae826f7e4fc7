package org.talleto.security;

import org.talleto.request.Request;
import org.springframework.security.core.AuthenticationException;

/**
 * An additive pluggable auth provider
 */
public interface PluggableAuthenticationProviderIfc extends RealmAwareAuthenticationProvider {
    /**
     * Performs an additive authentication for the given request.
     *
     * @param request the request to authenticate
     * @throws AuthenticationException if the authentication fails
     */
    void authenticateAdditive(Request request) throws AuthenticationException;
}
