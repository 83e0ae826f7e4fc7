package org.talleto.request;

import java.io.IOException;
import java.io.InputStream;

import jakarta.annotation.Nullable;

import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;

/**
 * A request addressed to an item of a repository: download, upload or a check of it.
 */
public interface ArtifactoryRequest extends Request {

    String ORIGIN_ARTIFACTORY = "Origin-Artifactory";
    String ARTIFACTORY_ORIGINATED = "X-Artifactory-Originated";

    RepoPath getRepoPath();

    /**
     * The request body (an upload's content).
     */
    InputStream getInputStream() throws IOException;

    /**
     * The body length in bytes, or -1 when unknown.
     */
    long getContentLength();

    /**
     * The properties given with the request (matrix parameters of the path).
     */
    Properties getProperties();

    /**
     * The path of an entry inside an archive that the request asks for ("path!/entry"), or null.
     */
    @Nullable
    String getZipResourcePath();

    /**
     * The server's external base URL as seen by the client, e.g. "http://host:8081/root".
     */
    String getServletContextUrl();

    /**
     * True when another server of this kind sent the request on behalf of its own client.
     */
    default boolean isFromAnotherArtifactory() {
        return getHeader(ARTIFACTORY_ORIGINATED) != null || getHeader(ORIGIN_ARTIFACTORY) != null;
    }
}
