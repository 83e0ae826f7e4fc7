package org.talleto.api.request;

import java.io.IOException;

import org.talleto.request.ArtifactoryRequest;

/**
 * Serves downloads: resolves the requested path in its repository (fetching from remotes when
 * needed) and writes the content, or an error, to the response.
 */
public interface DownloadService {

    void process(ArtifactoryRequest request, ArtifactoryResponse response) throws IOException;
}
