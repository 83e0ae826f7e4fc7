package org.talleto.authentication;

import jakarta.servlet.Filter;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

import org.talleto.authentication.context.AuthenticationContext;

/**
 * A servlet filter that also tells how a request is to be authenticated.
 */
public interface ArtifactoryAuthenticationContextFilter extends Filter {

    AuthenticationContext getAuthenticationContext(ServletRequest request, ServletResponse response)
            throws IOException;

    ArtifactoryAuthenticationType getType();
}
