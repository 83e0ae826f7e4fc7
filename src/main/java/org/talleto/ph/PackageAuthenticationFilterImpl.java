/*
 * Plugs package-client authentication into the application's authentication-context filter chain.
 * doFilter is passed straight to the basic authentication filter, which init fetches from the
 * application context. init must therefore run before doFilter and before the cache-key and
 * login-identifier fallbacks. getAuthenticationContext asks the package adapter for a per-request
 * context and turns it into an AuthenticationContext status, writing any error response directly
 * to the servlet response.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.model.PackageAuthenticationRequestContext;
import com.jfrog.ph.acl.service.PackageAuthenticationAdapter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.authentication.ArtifactoryAuthenticationContextFilter;
import org.talleto.authentication.ArtifactoryAuthenticationType;
import org.talleto.authentication.ArtifactoryBasicAuthenticationFilter;
import org.talleto.authentication.context.AuthenticationContext;
import org.talleto.authentication.context.AuthenticationContextStatus;
import org.talleto.webapp.servlet.RequestUtils;

@Slf4j
public class PackageAuthenticationFilterImpl implements ArtifactoryAuthenticationContextFilter {

    private final PackageAuthenticationAdapter packageAuthenticationAdapter;
    /**
     * Set only in init and null until then.
     */
    private ArtifactoryBasicAuthenticationFilter basicFilter;

    public PackageAuthenticationFilterImpl(PackageAuthenticationAdapter packageAuthenticationAdapter) {
        this.packageAuthenticationAdapter = packageAuthenticationAdapter;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        ServletContext servletContext = filterConfig.getServletContext();
        ArtifactoryContext context = RequestUtils.getArtifactoryContext(servletContext);
        // The basic filter is a bean looked up from the application context bound to this servlet
        // context.
        basicFilter = context.beanForType(ArtifactoryBasicAuthenticationFilter.class);
        log.debug("Initializing finished");
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // All actual filtering is delegated; this class contributes only the authentication
        // context.
        basicFilter.doFilter(servletRequest, servletResponse, filterChain);
    }

    @Override
    public AuthenticationContext getAuthenticationContext(ServletRequest request, ServletResponse response) throws IOException {
        // The checks run in order: an error wins, then forced anonymous, then allowed
        // authentication, then allowed anonymous access, and otherwise NOT_HANDLED. A context with
        // both an error and forceAnonymous set therefore yields HAS_ERROR.
        PackageAuthenticationRequestContext context = packageAuthenticationAdapter.getContext((HttpServletRequest) request);
        if (context.getResponseError() != null) {
            // The adapter's status, WWW-Authenticate header and body are copied onto the servlet
            // response before HAS_ERROR is returned.
            writeResponseErrorIfNeeded((HttpServletResponse) response, context.getResponseError());
            return AuthenticationContext
                    .builder()
                    .authenticationStatus(AuthenticationContextStatus.HAS_ERROR)
                    .build();
        }
        if (context.isForceAnonymousRequest()) {
            return AuthenticationContext
                    .builder()
                    .authenticationStatus(AuthenticationContextStatus.FORCE_ANONYMOUS)
                    .build();
        }
        if (context.isAuthenticationAllowed()) {
            return AuthenticationContext
                    .builder()
                    .authenticationStatus(AuthenticationContextStatus.AUTHENTICATION_ALLOWED)
                    .cacheKey(getCacheKey(request, context))
                    .loginIdentifier(getLoginIdentifier(request, context))
                    .extractedAuthorizationToken(context.getAuthorizationToken())
                    .build();
        }
        if (context.isAnonymousRequestAllowed()) {
            return AuthenticationContext
                    .builder()
                    .authenticationStatus(AuthenticationContextStatus.ANONYMOUS_ALLOWED)
                    .build();
        }
        return AuthenticationContext
                .builder()
                .authenticationStatus(AuthenticationContextStatus.NOT_HANDLED)
                .build();
    }

    private void writeResponseErrorIfNeeded(HttpServletResponse response, Response responseError) throws IOException {
        if (responseError != null) {
            response.setStatus(responseError.getStatus());
            if (responseError.getMetadata() != null &&
                    responseError.getMetadata().get(HttpHeaders.WWW_AUTHENTICATE) != null) {
                // Only the first WWW-Authenticate value in the metadata is copied.
                String authValue = responseError.getMetadata().get(HttpHeaders.WWW_AUTHENTICATE).get(0).toString();
                response.addHeader(HttpHeaders.WWW_AUTHENTICATE, authValue);
            }
            if (responseError.getEntity() != null) {
                // The entity is written through toString with a newline appended.
                response.getWriter().write(responseError.getEntity().toString() + "\n");
            }
        }
    }

    private String getCacheKey(ServletRequest request, PackageAuthenticationRequestContext context) {
        // A token extracted by the package adapter takes precedence over the basic filter's cache
        // key for the request.
        if (context.getAuthorizationToken() != null) {
            return context.getAuthorizationToken();
        }
        return basicFilter.getCacheKey(request);
    }

    private String getLoginIdentifier(ServletRequest request, PackageAuthenticationRequestContext context){
        // Same fallback order as getCacheKey: the adapter's principal user name first, then the
        // basic filter.
        if (context.getPrincipleUserName() != null) {
            return context.getPrincipleUserName();
        }
        return basicFilter.getLoginIdentifier(request);
    }

    @Override
    public ArtifactoryAuthenticationType getType() {
        // Identifies this filter as package authentication.
        return ArtifactoryAuthenticationType.PACKAGES_AUTH;
    }
}
