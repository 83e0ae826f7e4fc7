package org.talleto.api.request;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * The response of a repository request, written by the request handlers.
 */
public interface ArtifactoryResponse {

    /**
     * Ends the response with an error status and reason; the reason is also logged to the given logger.
     */
    void sendError(int statusCode, String reason, Logger logger) throws IOException;
}
