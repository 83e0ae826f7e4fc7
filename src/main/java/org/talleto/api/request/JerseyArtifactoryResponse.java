package org.talleto.api.request;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;

/**
 * A response collected in memory and turned into a JAX-RS response.
 */
public class JerseyArtifactoryResponse implements ArtifactoryResponse {

    private int status = Response.Status.OK.getStatusCode();
    private Object entity;
    private final Map<String, String> headers = new LinkedHashMap<>();

    /**
     * Ends the response with the status; the reason becomes the body.
     */
    @Override
    public void sendError(int statusCode, String reason, Logger logger) {
        this.status = statusCode;
        this.entity = reason;
        if (logger != null) {
            logger.debug("Sending HTTP error code {}: {}", statusCode, reason);
        }
    }

    public int getStatus() {
        return status;
    }

    /**
     * @return the collected status and body as a JAX-RS response
     */
    public Response build() {
        Response.ResponseBuilder builder = Response.status(status);
        if (entity != null) {
            builder.entity(entity);
        }
        headers.forEach(builder::header);
        return builder.build();
    }

    @Override
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public void sendSuccess(int statusCode) {
        this.status = statusCode;
    }

    /**
     * The content is read into memory: it becomes the body of the JAX-RS response.
     */
    @Override
    public void sendStream(InputStream content, long length, String mimeType) throws IOException {
        this.status = Response.Status.OK.getStatusCode();
        this.entity = content.readAllBytes();
        headers.put(HttpHeaders.CONTENT_TYPE, mimeType);
    }

    @Override
    public void sendRedirect(String url) {
        this.status = Response.Status.FOUND.getStatusCode();
        headers.put(HttpHeaders.LOCATION, url);
    }
}
