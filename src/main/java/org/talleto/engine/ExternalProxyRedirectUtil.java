package org.talleto.engine;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.talleto.request.Request;
import org.talleto.request.RequestResponseHelper;

@UtilityClass
@Slf4j
public class ExternalProxyRedirectUtil {
    final static String CONTROLLED_CACHE_HEADER = "X-JFrog-Controlled-Cache";
    final static String CONTROLLED_CACHE_ORIGIN = "JFrog-controlled-cache";

    /*
     * If the origin request was redirected to a caching proxy, we should not trigger download interceptors
     */
    public boolean shouldTriggerDownloadInterceptors(Request request) {
        return !isRedirectedFromCachingProxy(request);
    }

    /*
     * If the request headers or query parameters state the "JFrog-controlled-cache" origin,
     * the request was redirected from the caching proxy
     */
    public boolean isRedirectedFromCachingProxy(Request request) {
        if (request == null) {
            log.warn("Request is null, cannot check if it is redirected from caching proxy. Returning false.");
            return false;
        }
        String origin = RequestResponseHelper.getHeader(request, "X-JFrog-Origin");
        if (CONTROLLED_CACHE_ORIGIN.equalsIgnoreCase(origin)) {
            return true;
        }
        origin = request.getParameter("origin");
        return CONTROLLED_CACHE_ORIGIN.equalsIgnoreCase(origin);
    }
}
