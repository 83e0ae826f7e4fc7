package org.talleto.request;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;

/**
 * What a repository needs to know about the request it resolves a resource for. It also carries
 * per-request attributes that the steps of one resolution share.
 */
public interface RequestContext {

    /**
     * The request behind this context, or null for a context with none.
     */
    @Nullable
    Request getRequest();

    /**
     * The path of the resource asked for, inside its repository.
     */
    String getResourcePath();

    boolean isFromAnotherArtifactory();

    /**
     * Properties that the resource must have to be served (from the request).
     */
    Properties getProperties();

    void setAttribute(String name, String value);

    @Nullable
    String getAttribute(String name);

    /**
     * Lets a context change the resource path after a remote response (e.g. a redirect to another
     * file name); by default the path stays.
     */
    @Nonnull
    RepoPath alterPath(CloseableHttpResponse response, RepoPath repoPath);

    boolean isSkipCurationOnResource();

    void setSkipCurationOnResource(boolean skipCuration);

    @Nullable
    String getZipResourcePath();
}
