package org.talleto.api.request;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;

/**
 * The response of a repository request, written by the request handlers.
 */
public interface ArtifactoryResponse {

    /**
     * Ends the response with an error status and reason; the reason is also logged to the given logger.
     */
    void sendError(int statusCode, String reason, Logger logger) throws IOException;

    /**
     * Sets a header of the response.
     */
    void setHeader(String name, String value);

    /**
     * Ends the response with a success status and no content.
     */
    void sendSuccess(int statusCode) throws IOException;

    /**
     * Ends the response with status 200 and the content (read to its end; the caller closes it).
     *
     * @param length the content length, -1 when unknown
     */
    void sendStream(InputStream content, long length, String mimeType) throws IOException;

    /**
     * Ends the response with a redirect (302) to the URL.
     */
    void sendRedirect(String url) throws IOException;
}
