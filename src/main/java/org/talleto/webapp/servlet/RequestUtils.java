package org.talleto.webapp.servlet;

import jakarta.annotation.Nullable;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.context.ArtifactoryContext;

/**
 * Helpers for servlet requests.
 */
public final class RequestUtils {

    /**
     * The servlet context attribute under which the web layer keeps the running program's context.
     */
    public static final String ARTIFACTORY_CONTEXT_ATTRIBUTE = ArtifactoryContext.class.getName();

    private RequestUtils() {
    }

    @Nullable
    public static ArtifactoryContext getArtifactoryContext(ServletContext servletContext) {
        return (ArtifactoryContext) servletContext.getAttribute(ARTIFACTORY_CONTEXT_ATTRIBUTE);
    }

    /**
     * The request's path below the web application: servlet path plus path info, e.g.
     * "/api/search/aql" (never null).
     */
    public static String getServletPathFromRequest(HttpServletRequest request) {
        String servletPath = StringUtils.defaultString(request.getServletPath());
        String pathInfo = request.getPathInfo();
        return pathInfo == null ? servletPath : servletPath + pathInfo;
    }

    public static boolean isBasicAuthHeaderPresent(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        return header != null && StringUtils.startsWithIgnoreCase(header.trim(), "Basic ");
    }
}
