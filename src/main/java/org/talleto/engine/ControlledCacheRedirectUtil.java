package org.talleto.engine;

import jakarta.servlet.http.HttpServletRequest;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.talleto.request.Request;
import org.talleto.request.RequestResponseHelper;
import org.talleto.request.RequestThreadLocal;

import static org.talleto.engine.ControlledCacheConstants.JFROG_CONTROLLED_CACHE_DOWNLOAD_VALUE;
import static org.talleto.engine.ControlledCacheConstants.JFROG_CONTROLLED_CACHE_VALIDATE_VALUE;

/**
 * Reads the X-JFrog-Cache-Request header that marks a request as a controlled cache validate or
 * download request.
 */
@Slf4j
@UtilityClass
public class ControlledCacheRedirectUtil {

    public static boolean shouldTriggerDownloadInterceptors(@NonNull Request request) {
        // If we received a request with X-JFrog-Cache-Request: download header, we should not trigger download interceptors
        return !isCacheControlDownloadRequest(request);
    }

    public static boolean isCacheControlValidateRequest(@NonNull Request request) {
        return checkCacheRequestHeader(JFROG_CONTROLLED_CACHE_VALIDATE_VALUE, request);
    }

    public static boolean isCacheControlDownloadRequest(@NonNull Request request) {
        return checkCacheRequestHeader(JFROG_CONTROLLED_CACHE_DOWNLOAD_VALUE, request);
    }

    /**
     * The request wrapper's header wins whenever present, even if it does not match; the servlet
     * request bound to the thread is read only when it is absent. Matching ignores case, and no
     * servlet request means false.
     */
    private static boolean checkCacheRequestHeader(@NonNull String expectedValue, @NonNull Request request) {
        // First should check the request header
        String controlledCacheHeaderValue = RequestResponseHelper.getHeader(request, "X-JFrog-Cache-Request");
        if (controlledCacheHeaderValue != null) {
            return controlledCacheHeaderValue.equalsIgnoreCase(expectedValue);
        }
        // If header from the request is null, then second should check the servlet request header
        HttpServletRequest servletRequest = RequestThreadLocal.getRequest();
        if (servletRequest == null) {
            return false;
        }
        return expectedValue.equalsIgnoreCase(servletRequest.getHeader("X-JFrog-Cache-Request"));
    }
}
