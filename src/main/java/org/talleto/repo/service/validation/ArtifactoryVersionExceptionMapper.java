/*
 * Turns an ArtifactoryVersionException into a JSON response with status 405 and puts the exception
 * message in an ErrorResponse body.
 */
package org.talleto.repo.service.validation;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.talleto.rest.ErrorResponse;
import org.springframework.stereotype.Component;

@Component
@Provider
public class ArtifactoryVersionExceptionMapper implements ExceptionMapper<ArtifactoryVersionException> {

    @Override
    public Response toResponse(ArtifactoryVersionException exception) {

        // The code in the body matches the HTTP status, so clients reading either one see 405.
        ErrorResponse errorResponse = new ErrorResponse(405, exception.getMessage());
        return Response.status(405).type(MediaType.APPLICATION_JSON).entity(errorResponse).build();
    }
}
