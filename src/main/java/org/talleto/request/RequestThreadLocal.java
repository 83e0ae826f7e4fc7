package org.talleto.request;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

/**
 * The client request that the current thread serves, with its download timings. The servlet
 * filter that receives a request binds it here and removes it when the request is done.
 */
public final class RequestThreadLocal {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<DownloadPerfCounters> PERF_COUNTERS = new ThreadLocal<>();

    private RequestThreadLocal() {
    }

    public static void set(HttpServletRequest request) {
        REQUEST.set(request);
        PERF_COUNTERS.remove();
    }

    public static void remove() {
        REQUEST.remove();
        PERF_COUNTERS.remove();
    }

    /**
     * The request bound to this thread, or null outside a client request.
     */
    @Nullable
    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    /**
     * The download timings of this thread's request; created on demand when {@code create} is set,
     * otherwise null until created.
     */
    @Nullable
    public static DownloadPerfCounters getDownloadPerfCounters(boolean create) {
        DownloadPerfCounters counters = PERF_COUNTERS.get();
        if (counters == null && create) {
            counters = new DownloadPerfCounters();
            PERF_COUNTERS.set(counters);
        }
        return counters;
    }
}
