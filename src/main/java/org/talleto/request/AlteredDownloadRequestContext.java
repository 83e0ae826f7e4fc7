/*
 * Download request context whose resource path can be replaced once a remote response arrives. It
 * starts with the request's own repo path. alterPath asks the supplied override function for a new
 * path derived from the response, keeps the original repo key, and stores the result, so later
 * getResourcePath calls return the altered path. The second supplied function decides whether a
 * cached resource is un-expired.
 */
package org.talleto.request;

import jakarta.annotation.Nonnull;

import java.util.function.Function;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

public class AlteredDownloadRequestContext extends DownloadRequestContext {
    private final Function<CloseableHttpResponse, String> overrideFunction;
    private final Function<RepoResource, Boolean> shouldUnExpireFunc;
    private RepoPath alteredPath;

    public AlteredDownloadRequestContext(@Nonnull ArtifactoryRequest artifactoryRequest, boolean expired,
                                         Function<CloseableHttpResponse, String> overrideFunction,
                                         Function<RepoResource, Boolean> shouldUnExpireFunc) {
        super(artifactoryRequest, expired);
        this.overrideFunction = overrideFunction;
        this.shouldUnExpireFunc = shouldUnExpireFunc;
        alteredPath = artifactoryRequest.getRepoPath();
    }

    @Override
    public String getResourcePath() {
        return alteredPath.getPath();
    }

    @Override
    @Nonnull
    public RepoPath alterPath(CloseableHttpResponse response, RepoPath repoPath) {
        // Reassigns the field read by getResourcePath, so the path reported afterward depends on
        // whether alterPath has already run.
        alteredPath = RepoPathFactory.create(repoPath.getRepoKey(), overrideFunction.apply(response));
        return alteredPath;
    }

    @Override
    public boolean shouldUnExpireCachedResource(RepoResource resource) {
        return shouldUnExpireFunc.apply(resource);
    }
}
