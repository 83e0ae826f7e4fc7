package org.talleto.repo.interceptor.download;

import java.io.IOException;

import org.talleto.api.request.ArtifactoryResponse;
import org.talleto.request.ArtifactoryRequest;

/**
 * Interface for intercepting operations that are blocked on cold storage instances.
 *
 */
public interface ColdStorageOperationsInterceptor {

    /**
     * Intercepts incoming requests and blocks operations on cold storage instances.
     *
     * @param request  The incoming request
     * @param response The response to send back to the client
     */
    void interceptColdStorageOperations(ArtifactoryRequest request, ArtifactoryResponse response) throws IOException;
}
