/*
 * Fetches the remote instance's service version over HTTP, trying the api/system/version/service
 * endpoint first and falling back to api/system/version when that returns 404. The two public
 * entry points differ only in how a request is executed (a CloseableHttpExecute or a raw
 * CloseableHttpClient) and in which connection errors they turn into NotFoundException. Each wraps
 * its executor in a Function, so URL building, header copying and the fallback are shared. The
 * response that comes back is still open and belongs to the caller, who must close it.
 */
package org.talleto.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.function.Function;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.talleto.exception.http.NotFoundException;
import org.talleto.repo.http.CloseableHttpExecute;

@UtilityClass
@Slf4j
public final class ArtifactoryVersionUtil {

    public static CloseableHttpResponse getArtifactoryServiceVersion (final CloseableHttpExecute closeableHttpExecute,
                                                                      final String instanceUrl, final Map<String, String> headers) {
        // The lambda must return or throw unchecked, since Function cannot declare IOException;
        // checked failures become NotFoundException or UncheckedIOException.
        return getArtifactoryServiceVersionFunction(httpGet -> {
            try {
                return closeableHttpExecute.executeMethod(httpGet);
            } catch (ConnectTimeoutException e) {
                // Timeouts, unknown hosts and malformed URLs are treated as a missing remote, so
                // callers can handle them like a 404-style absence.
                throw new NotFoundException(String.format("Connection timeout when accessing remote url: '%s'", instanceUrl), e);
            } catch (UnknownHostException e) {
                throw new NotFoundException(String.format("Unknown host when accessing remote url: '%s'", instanceUrl), e);
            } catch (IllegalArgumentException e) {
                throw new NotFoundException(String.format("Invalid URL format when accessing remote url: '%s'", instanceUrl), e);
            } catch (IOException e) {
                // This catch must come after the narrower IOException subclasses above, or they
                // would never be reached; any other I/O failure is rethrown unchecked.
                throw new UncheckedIOException(e);
            }
        }, instanceUrl, headers);
    }

    /**
     * Same as the overload above, except that a missing response or a refused host connection is
     * also mapped to NotFoundException rather than UncheckedIOException.
     */
    public static CloseableHttpResponse getArtifactoryServiceVersion (final CloseableHttpClient closeableHttpClient,
                                                                      final String instanceUrl, final Map<String, String> headers) {
        return getArtifactoryServiceVersionFunction(httpGet -> {
            try {
                return closeableHttpClient.execute(httpGet);
            } catch (ConnectTimeoutException e) {
                throw new NotFoundException(String.format("Connection timeout when accessing remote url: '%s'", instanceUrl), e);
            } catch (UnknownHostException e) {
                throw new NotFoundException(String.format("Unknown host when accessing remote url: '%s'", instanceUrl), e);
            } catch (IllegalArgumentException e) {
                throw new NotFoundException(String.format("Invalid URL format when accessing remote url: '%s'", instanceUrl), e);
            } catch (NoHttpResponseException | HttpHostConnectException e) {
                throw new NotFoundException(String.format("Resource not found on remote url: '%s'", instanceUrl), e);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, instanceUrl, headers);
    }

    private static CloseableHttpResponse getArtifactoryServiceVersionFunction (final Function<HttpGet, CloseableHttpResponse> getServiceVersion,
                                                                               final String instanceUrl, final Map<String, String> headers) {
        final String URL_FORMAT = "%instanceUrl/%api/%root/";
        final String basePath = URL_FORMAT
                .replace("%instanceUrl", instanceUrl)
                .replace("%api", "api")
                .replace("%root", "system");

        HttpGet serviceVersionHttpGet = new HttpGet(basePath + "version/service");
        setHeaders(serviceVersionHttpGet, headers);

        // The base path is passed on so that the fallback request can be built against the same
        // prefix.
        return getServiceVersionWithBackwardCompatibility(getServiceVersion, headers, basePath, serviceVersionHttpGet);
    }

    /**
     * Only a 404 triggers the fallback; any other status, including other errors, is returned
     * unchanged. The fallback's response is returned whatever its status, with no further retry.
     */
    static CloseableHttpResponse getServiceVersionWithBackwardCompatibility (final Function<HttpGet, CloseableHttpResponse> getServiceVersion,
                                                                             final Map<String, String> headers,
                                                                             final String basePath,
                                                                             final HttpGet serviceVersionHttpGet) {
        CloseableHttpResponse versionResponse = getServiceVersion.apply(serviceVersionHttpGet);

        if (versionResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
            try {
                // The 404 response is closed before the second request so its connection is
                // released. A failure to close is only logged, so the fallback still runs.
                versionResponse.close();
            } catch (IOException e) {
                log.error("Unable to close connection: {} ", e.getMessage(), e);
            }
            // A new request is built because headers are attached per request; the same header map
            // is copied again.
            HttpGet oldVersionGet = new HttpGet(basePath + "version");
            setHeaders(oldVersionGet, headers);
            return getServiceVersion.apply(oldVersionGet);
        }
        return versionResponse;
    }

    private static void setHeaders (final HttpGet httpGet, final Map<String, String> headers) {
        // A null or empty map leaves the request with only the client's default headers.
        if (MapUtils.isEmpty(headers)) {
            return;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            httpGet.addHeader(header.getKey(), header.getValue());
        }
    }
}
