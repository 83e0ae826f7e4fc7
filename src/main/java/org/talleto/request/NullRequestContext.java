/*
 * Stands in as the resolution context when no client request exists, answering everything from the
 * repository path alone. Every request-related query gives a neutral answer (null, false, or
 * empty), and both setters discard their input, so state never builds up across calls.
 */
package org.talleto.request;

import java.util.Collections;
import java.util.Map;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.talleto.md.Properties;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.RepoPath;

/**
 * The context of a resolution that no client request is behind (e.g. an internal lookup of a
 * path): no headers, no properties, and no attributes are kept.
 */
public class NullRequestContext implements InternalRequestContext {

    private final RepoPath repoPath;

    public NullRequestContext(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    @Nullable
    @Override
    public Request getRequest() {
        // Always null, so code receiving this context must not assume a request is present.
        return null;
    }

    @Override
    public String getRepoKey() {
        return repoPath.getRepoKey();
    }

    @Override
    public String getPath() {
        return repoPath.getPath();
    }

    @Override
    public String getResourcePath() {
        return repoPath.getPath();
    }

    @Override
    public boolean isFromAnotherArtifactory() {
        // No client and no forwarding server exist, so rules for requests from other servers never
        // apply.
        return false;
    }

    @Override
    public Properties getProperties() {
        // A new instance on each call, so changes a caller makes to it are not seen by the next
        // call.
        return new PropertiesImpl();
    }

    /**
     * Discards the value, so getAttribute returns null even right after this call.
     */
    @Override
    public void setAttribute(String name, String value) {
        // no request, nothing to keep
    }

    @Nullable
    @Override
    public String getAttribute(String name) {
        return null;
    }

    @Nonnull
    @Override
    public RepoPath alterPath(CloseableHttpResponse response, RepoPath repoPath) {
        return repoPath;
    }

    @Override
    public boolean isSkipCurationOnResource() {
        return false;
    }

    /**
     * Discards the value, so isSkipCurationOnResource always returns false.
     */
    @Override
    public void setSkipCurationOnResource(boolean skipCuration) {
        // no request, nothing to keep
    }

    @Override
    public boolean isForceExpiryCheck() {
        return false;
    }

    @Nonnull
    @Override
    public Map<String, String> getRequestHeaders() {
        return Collections.emptyMap();
    }

    @Override
    public String getServletContextUrl() {
        // Null, since there is no client to provide a base URL; callers that build links from it
        // must handle null.
        return null;
    }

    @Nullable
    @Override
    public String getZipResourcePath() {
        return null;
    }
}
