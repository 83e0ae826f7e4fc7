/*
 * Collects the parts of an upload that the server performs itself and turns them into an
 * ArtifactoryDeployRequest. The constructor fixes the path; the stream, properties and length can
 * be set in any order through setters that return the builder for chaining. Each build call
 * creates a new request that shares the same stream.
 */
package org.talleto.repo.service.deploy;

import java.io.InputStream;

import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;

/**
 * Builds an {@link ArtifactoryDeployRequest}.
 */
public class ArtifactoryDeployRequestBuilder {

    private final RepoPath repoPath;
    private InputStream inputStream;
    private Properties properties;
    /**
     * Starts at -1, the unknown-length value, so a request built without a contentLength call
     * reports an unknown length.
     */
    private long contentLength = -1;

    public ArtifactoryDeployRequestBuilder(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    public ArtifactoryDeployRequestBuilder inputStream(InputStream inputStream) {
        this.inputStream = inputStream;
        return this;
    }

    /**
     * @param properties properties to set on the stored file
     */
    public ArtifactoryDeployRequestBuilder properties(Properties properties) {
        this.properties = properties;
        return this;
    }

    /**
     * @param contentLength the length of the content in bytes, -1 when unknown
     */
    public ArtifactoryDeployRequestBuilder contentLength(long contentLength) {
        this.contentLength = contentLength;
        return this;
    }

    public ArtifactoryDeployRequest build() {
        ArtifactoryDeployRequest request = new ArtifactoryDeployRequest(repoPath, inputStream, contentLength);
        // The request's constructor takes no properties, so they are set after construction; if
        // properties was never called, the field passed here is null.
        request.setProperties(properties);
        return request;
    }
}
