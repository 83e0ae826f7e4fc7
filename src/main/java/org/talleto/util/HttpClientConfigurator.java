/*
 * Collects client settings through chainable setters that each return this same instance, then
 * build() turns them into an Apache HttpClient backed by a new pooled connection manager. All
 * timeouts live in one shared RequestConfig.Builder, which getConfig exposes for changes the
 * setters do not cover. build reads that builder last, so any setting made before build takes
 * effect. build also writes the proxy host into the same builder.
 */
package org.talleto.util;

import jakarta.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.talleto.descriptor.repo.ProxyDescriptor;

/**
 * Builds an HTTP client for the server's own outgoing calls: timeouts, retries, connection pool
 * size and an optional proxy.
 */
public class HttpClientConfigurator {

    /**
     * Applies to connecting, reading from the socket and waiting for a pooled connection unless a
     * setter overrides it; 15 000 ms is 15 seconds.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 15_000;
    private static final int DEFAULT_MAX_CONNECTIONS = 50;

    private final RequestConfig.Builder config = RequestConfig.custom()
            .setConnectTimeout(DEFAULT_TIMEOUT_MILLIS)
            .setSocketTimeout(DEFAULT_TIMEOUT_MILLIS)
            .setConnectionRequestTimeout(DEFAULT_TIMEOUT_MILLIS);
    /**
     * Serves as both the pool's total limit and its per-route limit, so one host can take the
     * whole pool.
     */
    private int maxTotalConnections = DEFAULT_MAX_CONNECTIONS;
    /**
     * Default number of re-sends after an I/O failure; retry() turns negative counts into 0.
     */
    private int retries = 3;
    @Nullable
    private ProxyDescriptor proxy;

    /**
     * The request settings, for what the other setters do not cover (e.g. redirects).
     */
    public RequestConfig.Builder getConfig() {
        return config;
    }

    /**
     * Changes only the wait for data on an open connection; the connect and pool-lease timeouts
     * stay as they are.
     */
    public HttpClientConfigurator socketTimeout(int millis) {
        config.setSocketTimeout(millis);
        return this;
    }

    /**
     * One value covers both opening a connection and waiting for a free pooled connection.
     */
    public HttpClientConfigurator connectionTimeout(int millis) {
        config.setConnectTimeout(millis);
        config.setConnectionRequestTimeout(millis);
        return this;
    }

    public HttpClientConfigurator maxTotalConnections(int maxTotalConnections) {
        this.maxTotalConnections = maxTotalConnections;
        return this;
    }

    /**
     * Repeats a request that failed on an I/O error up to the given number of times.
     */
    public HttpClientConfigurator retry(int retries) {
        // A negative count is treated as 0, so retry(-2) behaves like noRetry().
        this.retries = Math.max(0, retries);
        return this;
    }

    public HttpClientConfigurator noRetry() {
        return retry(0);
    }

    /**
     * Sends the requests through the given proxy; null for direct connections.
     */
    public HttpClientConfigurator proxy(@Nullable ProxyDescriptor proxy) {
        this.proxy = proxy;
        return this;
    }

    public CloseableHttpClient build() {
        // Each build creates its own pool, so clients built from one configurator share no
        // connections.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(maxTotalConnections);
        connectionManager.setDefaultMaxPerRoute(maxTotalConnections);
        // useSystemProperties lets JVM networking properties fill in what is not set here. The
        // false flag in the retry handler means a request that was already fully sent is not
        // repeated.
        HttpClientBuilder builder = HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .useSystemProperties()
                .setRetryHandler(new DefaultHttpRequestRetryHandler(retries, false));
        // A descriptor with a blank host counts as no proxy and gives direct connections.
        if (proxy != null && StringUtils.isNotBlank(proxy.getHost())) {
            HttpHost proxyHost = new HttpHost(proxy.getHost(), proxy.getPort());
            config.setProxy(proxyHost);
            // Without a user name the proxy is used without authentication. The credentials are
            // scoped to the proxy's host and port only, so they are not offered to target servers.
            if (StringUtils.isNotBlank(proxy.getUsername())) {
                CredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(new AuthScope(proxyHost),
                        new UsernamePasswordCredentials(proxy.getUsername(), proxy.getPassword()));
                builder.setDefaultCredentialsProvider(credentials);
            }
        }
        // The request settings are frozen into a RequestConfig here, after the proxy step. Later
        // changes to the builder therefore do not reach this client.
        return builder.setDefaultRequestConfig(config.build()).build();
    }
}
