/*
 * Runs around each entity read in the JAX-RS pipeline, where proceed performs the actual
 * deserialization. Only Jackson processing failures are rewrapped, with a fixed message and the
 * original cause. Other IO and web exceptions pass through unchanged.
 */
package org.talleto.request;

import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.ext.Provider;
import jakarta.ws.rs.ext.ReaderInterceptor;
import jakarta.ws.rs.ext.ReaderInterceptorContext;

import java.io.IOException;

import org.jfrog.common.JsonParsingException;

/**
 * Converts exceptions thrown by jackson while reading a request body into {@link JsonParsingException}.
 */
@Provider
public class JsonExceptionInterceptor implements ReaderInterceptor {

    public Object aroundReadFrom(ReaderInterceptorContext context) throws IOException, WebApplicationException {
        try {
            return context.proceed();
        } catch (JsonProcessingException e) {
            throw new JsonParsingException("An error has occurred while attempting to parse the sent JSON", e);
        }
    }
}
