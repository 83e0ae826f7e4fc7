package org.talleto.api.request;

import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;

/**
 * A response collected in memory and turned into a JAX-RS response.
 */
public class JerseyArtifactoryResponse implements ArtifactoryResponse {

    private int status = Response.Status.OK.getStatusCode();
    private Object entity;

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
        return builder.build();
    }
}
