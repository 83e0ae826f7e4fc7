/*
 * Wraps another Apache HttpClient RedirectStrategy so that redirects for one repo can be checked
 * against a UrlVerifier before they are followed. isRedirected asks the delegate first. Only when
 * the delegate would follow the redirect does it read two config flags, extract the absolute
 * Location target and ask the verifier whether that target is blocked. With the guard enabled, a
 * blocked target stops the redirect. In shadow mode it only logs a warning and lets the redirect
 * go ahead. getRedirect is passed straight through, so building the follow-up request is left to
 * the delegate.
 */
package org.talleto.repo;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nonnull;

import java.net.URI;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.talleto.common.ConstantValues;
import org.talleto.request.UrlVerifier;

@Slf4j
public class UrlVerifierRedirectStrategy implements RedirectStrategy {
    private final RedirectStrategy delegate;
    private final UrlVerifier urlVerifier;
    private final String repoKey;

    public UrlVerifierRedirectStrategy(
            @Nonnull RedirectStrategy delegate,
            @Nonnull UrlVerifier urlVerifier,
            @Nonnull String repoKey) {
        this.delegate = delegate;
        this.urlVerifier = urlVerifier;
        this.repoKey = repoKey;
    }

    @Override
    public boolean isRedirected(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext)
            throws ProtocolException {
        // The delegate decides first, so the guard can only turn a redirect into a non-redirect,
        // never the other way round.
        boolean delegateRedirected = delegate.isRedirected(httpRequest, httpResponse, httpContext);
        if (!delegateRedirected) {
            return false;
        }

        // Both flags are read on every call, so a config change applies to the next redirect
        // without rebuilding this strategy.
        boolean guardEnabled = ConstantValues.httpRepoRedirectSsrfGuardEnabled.getBoolean();
        boolean shadowMode = ConstantValues.httpRepoRedirectSsrfGuardShadowMode.getBoolean();

        // With neither flag set, the Location header is not parsed and the verifier is never
        // called.
        if (!guardEnabled && !shadowMode) {
            return true;
        }

        String location = extractAbsoluteLocation(httpResponse);
        if (location == null) {
            // No absolute Location target to check - leave the redirect to the delegate.
            return true;
        }

        if (!urlVerifier.isRedirectTargetBlocked(location, repoKey)) {
            return true;
        }

        // If both flags are true, enforcement wins and the redirect is refused; shadow logging
        // only applies when the guard itself is off.
        if (guardEnabled) {
            log.warn("Blocking redirect for repo '{}' — SSRF guard rejected redirect target: {}", repoKey, location);
            return false;
        }

        log.warn("[redirect SSRF-guard shadow] Would have blocked redirect for repo '{}' — target: {}",
                repoKey, location);
        return true;
    }

    @Override
    public HttpUriRequest getRedirect(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext)
            throws ProtocolException {
        return delegate.getRedirect(httpRequest, httpResponse, httpContext);
    }

    @VisibleForTesting
    RedirectStrategy getDelegate() {
        return delegate;
    }

    /**
     * Returns the raw header value only when it parses as a URI with a scheme. A relative target
     * such as "/other/path", a blank header or an unparseable value all yield null, and
     * isRedirected then follows the redirect unchecked.
     */
    private String extractAbsoluteLocation(HttpResponse response) {
        Header locationHeader = response.getFirstHeader(HttpHeaders.LOCATION);
        if (locationHeader == null || StringUtils.isBlank(locationHeader.getValue())) {
            return null;
        }
        String location = locationHeader.getValue();
        try {
            URI uri = new URI(location);
            return uri.isAbsolute() ? location : null;
        } catch (Exception e) {
            log.debug("Could not parse redirect Location '{}' for repo '{}'", location, repoKey, e);
            return null;
        }
    }
}
