package org.talleto.repo.service.deploy;

import java.io.InputStream;

import org.talleto.api.request.ArtifactoryRequestBase;
import org.talleto.repo.RepoPath;

/**
 * An upload that the server makes itself: the content to store at the path, with its length and
 * properties. Built by {@link ArtifactoryDeployRequestBuilder}.
 */
public class ArtifactoryDeployRequest extends ArtifactoryRequestBase {

    private final InputStream inputStream;
    private final long contentLength;

    ArtifactoryDeployRequest(RepoPath repoPath, InputStream inputStream, long contentLength) {
        super(repoPath);
        this.inputStream = inputStream;
        this.contentLength = contentLength;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }
}
