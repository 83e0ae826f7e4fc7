package org.talleto.util;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * Plain HTTP helpers.
 */
public final class BasicHttpUtils {

    private BasicHttpUtils() {
    }

    /**
     * True for a 2xx status.
     */
    public static boolean isSuccessfulResponseCode(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * Encodes the characters of the URL's query (and path) that may not appear in a URI, e.g.
     * spaces, keeping what is already encoded. A URL that cannot be parsed is returned unchanged.
     */
    public static String encodeQuery(String url) {
        if (StringUtils.isBlank(url)) {
            return url;
        }
        int queryStart = url.indexOf('?');
        String base = queryStart < 0 ? url : url.substring(0, queryStart);
        String query = queryStart < 0 ? null : url.substring(queryStart + 1);
        try {
            URI baseUri = URI.create(base.replace(" ", "%20"));
            URI uri = new URI(baseUri.getScheme(), baseUri.getRawAuthority() == null ? null : baseUri.getAuthority(),
                    baseUri.getPath(), query, null);
            String encoded = uri.toASCIIString();
            int encodedQueryStart = encoded.indexOf('?');
            if (encodedQueryStart >= 0) {
                // keep escapes that were already in the query
                encoded = encoded.substring(0, encodedQueryStart)
                        + encoded.substring(encodedQueryStart).replaceAll("%25([0-9A-Fa-f]{2})", "%$1");
            }
            return encoded;
        } catch (IllegalArgumentException | URISyntaxException e) {
            return url;
        }
    }
}
