package org.talleto.util;

import java.net.URI;
import java.net.URISyntaxException;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.request.HeadersMultiMap;
import org.talleto.request.Request;
import org.talleto.request.RequestThreadLocal;

/**
 * Helpers around the HTTP requests the server receives and sends. Behind a proxy the client's
 * address and the external URL are taken from the X-Forwarded-* headers.
 */
@Slf4j
public final class HttpUtils {

    private static final String PRODUCT_NAME = "Talleto";

    private HttpUtils() {
    }

    /**
     * Adds a header to an outgoing request made on behalf of an incoming one; a blank value is not
     * sent.
     */
    public static void addHeader(@Nullable Request incomingRequest, HeadersMultiMap headers, String name,
            @Nullable String value) {
        if (incomingRequest != null && StringUtils.isNotBlank(value)) {
            headers.put(name, value);
        }
    }

    /**
     * The User-Agent this server sends: product name and version, e.g. "Talleto/1.2.0".
     */
    public static String getArtifactoryUserAgent() {
        String version = HttpUtils.class.getPackage().getImplementationVersion();
        return PRODUCT_NAME + "/" + (version != null ? version : "dev");
    }

    /**
     * The client's address: the first X-Forwarded-For entry, else the connection's remote address.
     *
     * @throws URISyntaxException when the address given is not a valid host
     */
    public static String getRemoteClientAddress(HttpServletRequest request) throws URISyntaxException {
        String forwarded = request.getHeader("X-Forwarded-For");
        String address = StringUtils.isNotBlank(forwarded)
                ? StringUtils.trim(StringUtils.substringBefore(forwarded, ","))
                : request.getRemoteAddr();
        if (StringUtils.isBlank(address)) {
            return address;
        }
        // Parsing as a host rejects anything that is not an address or a host name.
        String host = address.contains(":") && !address.startsWith("[") ? "[" + address + "]" : address;
        new URI(null, null, host, -1, null, null, null);
        return address;
    }

    /**
     * The address of the client of the request the current thread serves, or null outside a
     * request or when it cannot be told.
     */
    @Nullable
    public static String getRemoteClientAddress() {
        HttpServletRequest request = RequestThreadLocal.getRequest();
        if (request == null) {
            return null;
        }
        try {
            return getRemoteClientAddress(request);
        } catch (URISyntaxException e) {
            log.debug("Invalid client address: {}", e.getMessage());
            return request.getRemoteAddr();
        }
    }

    /**
     * The external URL of the host, without the web application path, e.g. "https://host:8443".
     */
    public static String getPlatformServletContextUrl(HttpServletRequest request) {
        String scheme = StringUtils.defaultIfBlank(firstValue(request.getHeader("X-Forwarded-Proto")),
                request.getScheme());
        String host = firstValue(request.getHeader("X-Forwarded-Host"));
        if (StringUtils.isBlank(host)) {
            int port = request.getServerPort();
            boolean defaultPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)
                    || port <= 0;
            host = request.getServerName() + (defaultPort ? "" : ":" + port);
        }
        return scheme + "://" + host;
    }

    /**
     * The external URL of this web application, e.g. "https://host:8443/root/".
     */
    public static String getArtifactoryBaseUrl(HttpServletRequest request) {
        return getPlatformServletContextUrl(request) + StringUtils.defaultString(request.getContextPath()) + "/";
    }

    /**
     * The external URL of this web application as the client of the current thread's request sees
     * it, or null outside a request.
     */
    @Nullable
    public static String getArtifactoryUrlFromRequestIfPresent() {
        HttpServletRequest request = RequestThreadLocal.getRequest();
        return request == null ? null : getArtifactoryBaseUrl(request);
    }

    /**
     * True for a URL with a scheme ("https://host/x"), false for a relative path.
     */
    public static boolean isAbsolute(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        try {
            return new URI(url.trim().replace(" ", "%20")).isAbsolute();
        } catch (URISyntaxException e) {
            return url.contains("://");
        }
    }

    /**
     * The URL without its query and fragment.
     */
    @Nullable
    public static String stripQuery(@Nullable String url) {
        if (url == null) {
            return null;
        }
        int end = StringUtils.indexOfAny(url, '?', '#');
        return end < 0 ? url : url.substring(0, end);
    }

    private static String firstValue(@Nullable String headerValue) {
        return headerValue == null ? null : StringUtils.trim(StringUtils.substringBefore(headerValue, ","));
    }
}
