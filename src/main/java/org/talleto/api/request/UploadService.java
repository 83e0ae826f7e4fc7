package org.talleto.api.request;

import java.io.IOException;

import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.request.ArtifactoryRequest;

/**
 * Serves uploads: checks the deploy permission and the repository's rules, stores the request body
 * at the requested path and writes the result to the response.
 */
public interface UploadService {

    void upload(ArtifactoryRequest request, ArtifactoryResponse response) throws IOException, RepoRejectException;
}
