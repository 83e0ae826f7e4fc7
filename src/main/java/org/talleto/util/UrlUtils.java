package org.talleto.util;

import lombok.experimental.UtilityClass;

import okhttp3.HttpUrl;

@UtilityClass
public class UrlUtils {

    /**
     * Names the false result returned for null or unparsable input.
     */
    private static final boolean INVALID_URL = false;

    /**
     * Performs soft equality check between two URLs:
     * - Comparison is case-insensitive.
     * - Scheme, host, port and path must match.
     * - Query: Ignored.
     * - Fragment: Ignored (e.g., #section is not evaluated)
     * - A trailing slash in the path is ignored.
     * <p>
     * Returns false if either URL is null or cannot be parsed.
     */
    public static boolean softEquals(String url1, String url2) {
        if (url1 == null || url2 == null) {
            return INVALID_URL;
        }

        // compare case-insensitively
        url1 = url1.toLowerCase();
        // The whole string is lowercased, path included, so "/Repo" and "/repo" compare equal.
        url2 = url2.toLowerCase();

        // HttpUrl.parse returns null for malformed URLs and for schemes other than http and https,
        // so those compare as false.
        HttpUrl u1 = HttpUrl.parse(url1);
        HttpUrl u2 = HttpUrl.parse(url2);
        if (u1 == null || u2 == null) {
            return INVALID_URL;
        }
        return normalize(u1).equals(normalize(u2));
    }

    private static HttpUrl normalize(HttpUrl url) {
        // drop query + fragment, then strip a trailing slash
        HttpUrl withoutQuery = url.newBuilder().query(null).fragment(null).build();
        return stripSlash(withoutQuery);
    }

    private static HttpUrl stripSlash(HttpUrl url) {
        // a trailing slash shows up as an empty last path segment
        if (url.pathSize() > 0 && url.pathSegments().get(url.pathSize() - 1).isEmpty()) {
            return url.newBuilder().removePathSegment(url.pathSize() - 1).build();
        }
        return url;
    }
}
