package org.talleto.request;

import java.util.Locale;

import jakarta.annotation.Nullable;

import org.springframework.security.core.Authentication;

/**
 * Reads information off requests.
 */
public final class RequestResponseHelper {

    private static final String USER_AGENT = "User-Agent";

    private RequestResponseHelper() {
    }

    /**
     * The first value of the header, or null when there is no request or no such header.
     */
    @Nullable
    public static String getHeader(@Nullable Request request, String headerName) {
        return request == null ? null : request.getHeader(headerName);
    }

    /**
     * DEBIAN for the APT tool (User-Agent "Debian APT-HTTP/..." or "APT-..."), else OTHER.
     */
    public static RequestClientType extractRequestClientType(@Nullable Request request) {
        String userAgent = getHeader(request, USER_AGENT);
        if (userAgent != null) {
            String lower = userAgent.toLowerCase(Locale.ROOT);
            if (lower.startsWith("debian apt") || lower.startsWith("apt-")) {
                return RequestClientType.DEBIAN;
            }
        }
        return RequestClientType.OTHER;
    }

    /**
     * The User-Agent of the request when an authenticated user (not the anonymous one) sent it, so
     * that the caller can tell a security scanner's service user by it; otherwise null.
     */
    @Nullable
    public static String getUserAgentIfXrayUser(@Nullable Request request, @Nullable String username,
            @Nullable Authentication authentication) {
        if (request == null || username == null || authentication == null || !authentication.isAuthenticated()
                || "anonymous".equals(username)) {
            return null;
        }
        return request.getHeader(USER_AGENT);
    }
}
