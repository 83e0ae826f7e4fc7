/*
 * An Apache HttpClient 5 request interceptor that sets a bearer Authorization header on each
 * request it processes. It asks the supplier for the token on every request.
 */
package org.talleto.http;

import java.util.function.Supplier;

import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.protocol.HttpContext;

/**
 * Adds "Authorization: Bearer {token}" to every request, with the token of the supplier.
 */
public class AuthorizationHeaderInterceptor implements HttpRequestInterceptor {

    private final Supplier<String> tokenSupplier;

    public AuthorizationHeaderInterceptor(Supplier<String> tokenSupplier) {
        this.tokenSupplier = tokenSupplier;
    }

    @Override
    public void process(HttpRequest request, EntityDetails entity, HttpContext context) {
        // setHeader replaces any Authorization header already on the request. An
        // AccessTokenSupplier returns its cached token until the renew time.
        request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + tokenSupplier.get());
    }
}
