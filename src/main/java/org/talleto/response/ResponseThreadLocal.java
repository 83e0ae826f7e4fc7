package org.talleto.response;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The response of the client request that the current thread serves; bound and removed by the
 * servlet filter together with the request.
 */
public final class ResponseThreadLocal {

    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();

    private ResponseThreadLocal() {
    }

    public static void set(HttpServletResponse response) {
        RESPONSE.set(response);
    }

    public static void remove() {
        RESPONSE.remove();
    }

    @Nullable
    public static HttpServletResponse getResponse() {
        return RESPONSE.get();
    }
}
