package org.talleto.authentication;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.stereotype.Component;

/**
 * HTTP basic authentication: the "Authorization: Basic ..." header is checked by the
 * authentication manager and the result becomes the request's authentication (Spring Security's
 * basic filter does the work). The program's one basic filter, over its authentication manager.
 */
@Component
public class ArtifactoryBasicAuthenticationFilter extends BasicAuthenticationFilter {

    private static final String AUTHORIZATION = "Authorization";
    private static final String BASIC_PREFIX = "Basic ";

    public ArtifactoryBasicAuthenticationFilter(AuthenticationManager authenticationManager) {
        super(authenticationManager);
    }

    /**
     * @return the key under which the request's login can be cached: its Authorization header,
     * null if it has none
     */
    public String getCacheKey(ServletRequest request) {
        return ((HttpServletRequest) request).getHeader(AUTHORIZATION);
    }

    /**
     * @return the user name of the request's basic credentials, null if it has none
     */
    public String getLoginIdentifier(ServletRequest request) {
        String header = ((HttpServletRequest) request).getHeader(AUTHORIZATION);
        if (header == null || !header.regionMatches(true, 0, BASIC_PREFIX, 0, BASIC_PREFIX.length())) {
            return null;
        }
        try {
            String decoded = new String(Base64.getDecoder().decode(header.substring(BASIC_PREFIX.length()).trim()),
                    StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return colon < 0 ? decoded : decoded.substring(0, colon);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
