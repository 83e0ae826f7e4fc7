/*
 * An Apache HttpClient 5 request interceptor that hands each outgoing request to
 * ArtifactoryTracerHeaderInjector, which sets the uber-trace-id header only when a span is active.
 */
package org.talleto.http;

import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.protocol.HttpContext;

/**
 * Adds the trace headers of the current request to every outgoing request.
 */
public class TracingHttpRequestInterceptor implements HttpRequestInterceptor {

    private final ArtifactoryTracerHeaderInjector headerInjector;

    public TracingHttpRequestInterceptor(ArtifactoryTracerHeaderInjector headerInjector) {
        this.headerInjector = headerInjector;
    }

    @Override
    public void process(HttpRequest request, EntityDetails entity, HttpContext context) {
        // request::setHeader replaces any existing header of the same name rather than adding a
        // second one.
        headerInjector.inject(request::setHeader);
    }
}
