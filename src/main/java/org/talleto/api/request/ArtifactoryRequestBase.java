/*
 * Holds the state shared by requests the server builds for itself: a replaceable target path,
 * headers, properties, a zip resource path, the servlet context URL and a package-usage flag.
 * Subclasses pass the path in at construction and may swap it later, and getRepoKey, getPath,
 * getUri and toString all read the current one. Each header name holds a single value, and lookups
 * ignore case.
 */
package org.talleto.api.request;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import jakarta.annotation.Nullable;

import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.request.ArtifactoryRequest;

/**
 * The common part of requests made inside the server: the target path, headers (names without
 * regard to case), properties and the request's options.
 */
public abstract class ArtifactoryRequestBase implements ArtifactoryRequest {

    /**
     * With CASE_INSENSITIVE_ORDER, "Accept" and "accept" are the same key; a later put replaces
     * the value but keeps the first-seen spelling of the name.
     */
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private RepoPath repoPath;
    private Properties properties;
    private String zipResourcePath;
    /**
     * Starts empty and the setter turns null into empty, so getServletContextUrl never returns
     * null.
     */
    private String servletContextUrl = "";
    private boolean skipPackageUsageTrack;

    protected ArtifactoryRequestBase(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    @Override
    public RepoPath getRepoPath() {
        return repoPath;
    }

    public void setRepoPath(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    public String getRepoKey() {
        // Throws NullPointerException when the current path is null.
        return repoPath.getRepoKey();
    }

    public String getPath() {
        return repoPath.getPath();
    }

    /**
     * Internal requests carry no query parameters.
     */
    @Override
    @Nullable
    public String getParameter(String name) {
        return null;
    }

    @Override
    @Nullable
    public String getHeader(String headerName) {
        return headers.get(headerName);
    }

    @Override
    public Enumeration<String> getHeaderValues(String headerName) {
        String value = headers.get(headerName);
        // A name has at most one value, so the enumeration holds zero or one element.
        return value == null ? Collections.emptyEnumeration() : Collections.enumeration(java.util.List.of(value));
    }

    @Override
    public Map<String, String> getHeaders() {
        // A copy, so callers can't change the headers; it keeps the sorted order, but its lookups
        // are case-sensitive.
        return new LinkedHashMap<>(headers);
    }

    /**
     * Sets a header, replacing an earlier value of the same name.
     */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Sets every header of the map (a null map adds nothing).
     */
    public void addHeaders(@Nullable Map<String, String> headersToAdd) {
        if (headersToAdd != null) {
            headersToAdd.forEach(this::addHeader);
        }
    }

    /**
     * @return "/repoKey/path"
     */
    @Override
    public String getUri() {
        // Repo key libs and path a/b.jar give /libs/a/b.jar; an empty path leaves a trailing
        // slash.
        return "/" + repoPath.getRepoKey() + "/" + repoPath.getPath();
    }

    @Override
    public boolean isHeadOnly() {
        return false;
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    @Override
    @Nullable
    public String getZipResourcePath() {
        return zipResourcePath;
    }

    public void setZipResourcePath(String zipResourcePath) {
        this.zipResourcePath = zipResourcePath;
    }

    @Override
    public String getServletContextUrl() {
        return servletContextUrl;
    }

    public void setServletContextUrl(String servletContextUrl) {
        this.servletContextUrl = servletContextUrl == null ? "" : servletContextUrl;
    }

    /**
     * @return whether the request is left out of the package usage records
     */
    public boolean isSkipPackageUsageTrack() {
        return skipPackageUsageTrack;
    }

    public void setSkipPackageUsageTrack(boolean skipPackageUsageTrack) {
        this.skipPackageUsageTrack = skipPackageUsageTrack;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + repoPath + "}";
    }
}
