/*
 * Adapts a servlet request to the access client's HttpRequest header lookup.
 */
package org.talleto.security;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import lombok.AllArgsConstructor;

import org.jfrog.access.client.auth.HttpRequest;

@AllArgsConstructor
public class ServletHttpRequestImpl implements HttpRequest {

    private final HttpServletRequest request;

    @Override
    public Optional<String> getHeader(String name) {
        // A missing header, which the servlet API reports as null, becomes an empty Optional.
        return Optional.ofNullable(request.getHeader(name));
    }
}
