// Stand-in for the outside HTTP-client library: the members this program calls.
package org.jfrog.client5.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.http.HttpRequestInterceptor;

/**
 * Builds an HTTP client (HttpClient 5): connection pool size and request interceptors.
 */
public class HttpBuilder {

    private int maxTotalConnections = 50;
    private int maxConnectionsPerRoute = 50;
    private final List<HttpRequestInterceptor> requestInterceptors = new ArrayList<>();

    public HttpBuilder maxTotalConnections(int maxTotalConnections) {
        this.maxTotalConnections = maxTotalConnections;
        return this;
    }

    public HttpBuilder maxConnectionsPerRoute(int maxConnectionsPerRoute) {
        this.maxConnectionsPerRoute = maxConnectionsPerRoute;
        return this;
    }

    /**
     * Adds an interceptor that runs on every request, after the ones added before it.
     */
    public HttpBuilder addRequestInterceptor(HttpRequestInterceptor interceptor) {
        requestInterceptors.add(interceptor);
        return this;
    }

    public CloseableHttpClient build() {
        PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                .setMaxConnTotal(maxTotalConnections)
                .setMaxConnPerRoute(maxConnectionsPerRoute)
                .build();
        HttpClientBuilder builder = HttpClientBuilder.create()
                .useSystemProperties()
                .setConnectionManager(connectionManager);
        requestInterceptors.forEach(builder::addRequestInterceptorLast);
        return builder.build();
    }
}
