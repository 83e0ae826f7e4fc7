/*
 * Parses a servlet request once, in the constructor, into a repository path, properties taken from
 * matrix parameters and an optional entry path inside an archive. The remaining request methods
 * delegate to the wrapped servlet request. The order of parsing matters: matrix parameters are
 * stripped from every segment first, then the path is split at the archive separator, and only
 * then at the first slash into repository key and path.
 */
package org.talleto.webapp.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.talleto.md.Properties;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.request.ArtifactoryRequest;

/**
 * A client's HTTP request for an item, addressed as "/{repoKey}/{path}" below the web application.
 * Matrix parameters of the path (";key=value") are the request's properties, and a "!/" in the
 * path asks for an entry inside an archive.
 */
public class HttpArtifactoryRequest implements ArtifactoryRequest {

    private static final String ZIP_RESOURCE_SEPARATOR = "!/";

    private final HttpServletRequest httpRequest;
    private final Properties properties = new PropertiesImpl();
    @Nullable
    private final String zipResourcePath;
    private RepoPath repoPath;

    public HttpArtifactoryRequest(HttpServletRequest httpRequest) {
        this.httpRequest = httpRequest;
        // Dropping the leading slash makes the first path element the repository key. For example,
        // "/libs-release;env=dev/org/a.jar!/META-INF/MANIFEST.MF" gives property env=dev,
        // repository key "libs-release", path "org/a.jar" and archive entry
        // "META-INF/MANIFEST.MF".
        String path = StringUtils.removeStart(RequestUtils.getServletPathFromRequest(httpRequest), "/");
        path = extractMatrixParams(path);
        // Only the first "!/" splits the path; any later one stays inside the archive entry path.
        int zipSeparator = path.indexOf(ZIP_RESOURCE_SEPARATOR);
        if (zipSeparator >= 0) {
            zipResourcePath = path.substring(zipSeparator + ZIP_RESOURCE_SEPARATOR.length());
            path = path.substring(0, zipSeparator);
        } else {
            zipResourcePath = null;
        }
        // A path without a slash, such as "libs-release", addresses the repository root with an
        // empty path in the repository; an empty path gives an empty repository key.
        String repoKey = StringUtils.substringBefore(path, "/");
        String pathInRepo = path.contains("/") ? StringUtils.substringAfter(path, "/") : "";
        this.repoPath = RepoPathFactory.create(repoKey, pathInRepo);
    }

    /**
     * Removes the matrix parameters from the path and records them as properties.
     */
    private String extractMatrixParams(String path) {
        List<String> cleanSegments = new ArrayList<>();
        // The -1 limit keeps empty trailing segments, so a trailing slash survives the rejoin
        // below: "a/b/" splits into "a", "b" and "" and joins back to "a/b/".
        for (String segment : path.split("/", -1)) {
            // parts[0] is the segment without parameters, and each later part is one "key=value"
            // parameter; empty parts, as in ";;", are skipped.
            String[] parts = segment.split(";", -1);
            cleanSegments.add(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                String param = parts[i];
                if (param.isEmpty()) {
                    continue;
                }
                String key = decode(StringUtils.substringBefore(param, "="));
                // A parameter without "=" gets an empty value. Decoding happens before the comma
                // split, so "k=a%2Cb" also puts "a" and "b" separately, and with the -1 limit
                // "k=a," puts "a" and "".
                String value = param.contains("=") ? decode(StringUtils.substringAfter(param, "=")) : "";
                for (String singleValue : value.split(",", -1)) {
                    properties.put(key, singleValue);
                }
            }
        }
        return String.join("/", cleanSegments);
    }

    private static String decode(String value) {
        // Decodes percent escapes as UTF-8; URLDecoder also turns "+" into a space and throws
        // IllegalArgumentException on a malformed escape, which then fails the constructor.
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    protected HttpServletRequest getHttpRequest() {
        return httpRequest;
    }

    @Override
    public RepoPath getRepoPath() {
        return repoPath;
    }

    /**
     * Replaces only the repository path; the properties and archive entry path parsed in the
     * constructor stay as they were.
     */
    public void setRepoPath(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    @Nullable
    @Override
    public String getParameter(String name) {
        return httpRequest.getParameter(name);
    }

    @Nullable
    @Override
    public String getHeader(String headerName) {
        return httpRequest.getHeader(headerName);
    }

    @Override
    public Enumeration<String> getHeaderValues(@NonNull String headerName) {
        Enumeration<String> values = httpRequest.getHeaders(headerName);
        // The servlet API lets a container return null here, so callers get an empty enumeration
        // instead.
        return values != null ? values : Collections.emptyEnumeration();
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        Enumeration<String> names = httpRequest.getHeaderNames();
        if (names != null) {
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                // getHeader returns only the first value of a header, so repeated headers keep one
                // value here; getHeaderValues gives all of them.
                headers.put(name, httpRequest.getHeader(name));
            }
        }
        return headers;
    }

    @Override
    public String getUri() {
        // The query string is appended undecoded, exactly as the container reports it.
        String query = httpRequest.getQueryString();
        return query == null ? httpRequest.getRequestURI() : httpRequest.getRequestURI() + "?" + query;
    }

    @Override
    public boolean isHeadOnly() {
        return "HEAD".equalsIgnoreCase(httpRequest.getMethod());
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return httpRequest.getInputStream();
    }

    @Override
    public long getContentLength() {
        // The servlet API reports -1 when the length is unknown.
        return httpRequest.getContentLengthLong();
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    @Nullable
    @Override
    public String getZipResourcePath() {
        return zipResourcePath;
    }

    @Override
    public String getServletContextUrl() {
        String scheme = httpRequest.getScheme();
        int port = httpRequest.getServerPort();
        boolean defaultPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
        return scheme + "://" + httpRequest.getServerName() + (defaultPort ? "" : ":" + port)
                + StringUtils.defaultString(httpRequest.getContextPath());
    }

    @Override
    public String toString() {
        return "HttpArtifactoryRequest{" + repoPath + "}";
    }
}
