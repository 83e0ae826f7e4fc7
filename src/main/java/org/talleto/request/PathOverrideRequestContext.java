/*
 * Decorator over another internal request context that reports a fixed repo path in place of the
 * delegate's. Only the resource path, path and repo key come from the overriding path. Every other
 * call, including alterPath, headers, attributes, curation skipping and expiry decisions, is
 * forwarded to the delegate, so attribute writes land in the delegate's state. The delegate's own
 * path is never consulted.
 */
package org.talleto.request;

import jakarta.annotation.Nonnull;

import java.util.Map;

import lombok.NonNull;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.talleto.fs.RepoResource;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;

/**
 * A straightforward PR implementation for cases where the repoPath is overridden
 */
public class PathOverrideRequestContext implements InternalRequestContext {
    private final InternalRequestContext delegate;
    private final RepoPath overriddenRepoPath;

    public PathOverrideRequestContext(InternalRequestContext delegate, RepoPath overriddenRepoPath) {
        this.delegate = delegate;
        this.overriddenRepoPath = overriddenRepoPath;
    }

    @Override
    public String getResourcePath() {
        // Resource path and plain path both come from the override, so callers see the same value
        // from either method.
        return overriddenRepoPath.getPath();
    }

    @Override
    public String getPath() {
        return overriddenRepoPath.getPath();
    }

    @Override
    public String getRepoKey() {
        return overriddenRepoPath.getRepoKey();
    }

    @Override
    public boolean isFromAnotherArtifactory() {
        return delegate.isFromAnotherArtifactory();
    }

    @Override
    public Properties getProperties() {
        return delegate.getProperties();
    }

    @Override
    public Request getRequest() {
        return delegate.getRequest();
    }

    @Override
    public void setAttribute(String name, String value) {
        delegate.setAttribute(name, value);
    }

    @Override
    public String getAttribute(String name) {
        return delegate.getAttribute(name);
    }

    @Override
    @Nonnull
    public RepoPath alterPath(CloseableHttpResponse response, RepoPath repoPath) {
        // Forwards without touching the overridden path, so a path altered by the delegate is not
        // reflected by getPath or getRepoKey on this wrapper.
        return delegate.alterPath(response, repoPath);
    }

    @Override
    public boolean isSkipCurationOnResource() {
        return delegate.isSkipCurationOnResource();
    }

    @Override
    public void setSkipCurationOnResource(boolean skipCuration) {
        delegate.setSkipCurationOnResource(skipCuration);
    }

    @Override
    public boolean isForceExpiryCheck() {
        return delegate.isForceExpiryCheck();
    }

    @Override
    @NonNull
    public Map<String, String> getRequestHeaders() {
        // Delegated explicitly instead of inheriting the interface default, so headers come from
        // the delegate's own implementation.
        return delegate.getRequestHeaders();
    }

    @Override
    public boolean shouldUnExpireCachedResource(RepoResource entry) {
        return delegate.shouldUnExpireCachedResource(entry);
    }

    @Override
    public String getServletContextUrl() {
        return delegate.getServletContextUrl();
    }

    @Override
    public String getZipResourcePath() {
        return delegate.getZipResourcePath();
    }
}
