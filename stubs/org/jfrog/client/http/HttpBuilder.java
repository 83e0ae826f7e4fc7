// Stand-in for the outside HTTP-client library: the members this program calls.
package org.jfrog.client.http;

import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;

/**
 * Builds an HTTP client: timeouts, retries and how strictly TLS certificates are checked.
 */
public class HttpBuilder {

    private int connectionTimeout = 15_000;
    private int socketTimeout = 15_000;
    private boolean trustSelfSignCert;
    private boolean noHostVerification;
    private int retries = 3;

    public HttpBuilder connectionTimeout(int millis) {
        this.connectionTimeout = millis;
        return this;
    }

    public HttpBuilder socketTimeout(int millis) {
        this.socketTimeout = millis;
        return this;
    }

    /**
     * Accepts self-signed server certificates.
     */
    public HttpBuilder trustSelfSignCert(boolean trustSelfSignCert) {
        this.trustSelfSignCert = trustSelfSignCert;
        return this;
    }

    /**
     * Does not check that the certificate's host name is the host connected to.
     */
    public HttpBuilder noHostVerification(boolean noHostVerification) {
        this.noHostVerification = noHostVerification;
        return this;
    }

    public HttpBuilder noRetry() {
        this.retries = 0;
        return this;
    }

    public CloseableHttpClient build() {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(connectionTimeout)
                .setConnectionRequestTimeout(connectionTimeout)
                .setSocketTimeout(socketTimeout)
                .build();
        HttpClientBuilder builder = HttpClientBuilder.create()
                .useSystemProperties()
                .setDefaultRequestConfig(config)
                .setRetryHandler(new DefaultHttpRequestRetryHandler(retries, false));
        if (trustSelfSignCert || noHostVerification) {
            try {
                SSLContext sslContext = trustSelfSignCert
                        ? SSLContexts.custom().loadTrustMaterial(TrustSelfSignedStrategy.INSTANCE).build()
                        : SSLContexts.createSystemDefault();
                HostnameVerifier verifier = noHostVerification ? NoopHostnameVerifier.INSTANCE
                        : new DefaultHostnameVerifier();
                builder.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext, verifier));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Could not set up TLS", e);
            }
        }
        return builder.build();
    }
}
