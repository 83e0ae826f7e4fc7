/*
 * Carries one client download or info request through resolution, answering path, properties,
 * origin and archive-entry questions by delegating to the wrapped request. On top of that, it
 * keeps a thread-safe map of string attributes that resolution steps can set and read, plus flags
 * that tell whether to force an expiry check and whether to skip curation for the resource. The
 * expiry flag is fixed at construction; the curation flag can change later.
 */
package org.talleto.request;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;

/**
 * The context of a download (or info) request for one item: the request, whether a cached copy
 * must be checked for expiry even if it looks fresh, and the attributes of the resolution.
 */
public class DownloadRequestContext implements InternalRequestContext {

    private final ArtifactoryRequest request;
    private final boolean forceExpiryCheck;
    /**
     * A ConcurrentHashMap cannot hold null values, which is why setAttribute removes the entry
     * when given null.
     */
    private final Map<String, String> attributes = new ConcurrentHashMap<>();
    /**
     * Volatile because it can be set after construction and read by another thread during
     * resolution.
     */
    private volatile boolean skipCurationOnResource;

    public DownloadRequestContext(ArtifactoryRequest request) {
        // Plain downloads do not force the expiry check.
        this(request, false);
    }

    public DownloadRequestContext(ArtifactoryRequest request, boolean forceExpiryCheck) {
        this.request = request;
        this.forceExpiryCheck = forceExpiryCheck;
    }

    @Override
    public ArtifactoryRequest getRequest() {
        return request;
    }

    @Override
    public String getRepoKey() {
        return request.getRepoPath().getRepoKey();
    }

    @Override
    public String getPath() {
        return request.getRepoPath().getPath();
    }

    @Override
    public String getResourcePath() {
        // Returns the same path as getPath; there is no separate resource path in this context.
        return request.getRepoPath().getPath();
    }

    @Override
    public boolean isFromAnotherArtifactory() {
        return request.isFromAnotherArtifactory();
    }

    @Override
    public Properties getProperties() {
        return request.getProperties();
    }

    @Override
    public void setAttribute(String name, String value) {
        // Setting null clears the attribute, so a later getAttribute returns null just as it does
        // for a name that was never set.
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    @Nullable
    @Override
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    @Nonnull
    @Override
    public RepoPath alterPath(CloseableHttpResponse response, RepoPath repoPath) {
        // Keeps the path as given, whatever the response holds.
        return repoPath;
    }

    @Override
    public boolean isSkipCurationOnResource() {
        return skipCurationOnResource;
    }

    @Override
    public void setSkipCurationOnResource(boolean skipCuration) {
        this.skipCurationOnResource = skipCuration;
    }

    @Override
    public boolean isForceExpiryCheck() {
        return forceExpiryCheck;
    }

    @Override
    public String getServletContextUrl() {
        return request.getServletContextUrl();
    }

    @Nullable
    @Override
    public String getZipResourcePath() {
        return request.getZipResourcePath();
    }

    @Override
    public String toString() {
        // Shows only the repo path, not attributes or flags.
        return "DownloadRequestContext{" + request.getRepoPath() + "}";
    }
}
