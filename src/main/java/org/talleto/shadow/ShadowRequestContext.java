/*
 * Holds a snapshot of a request to be shadowed: repository type, trace id, URI, endpoint, method
 * and headers. The of factory copies the header map and each value list, so later changes to the
 * caller's headers do not reach the snapshot.
 */
package org.talleto.shadow;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.ArrayList;

/**
 * Calling the canonical constructor directly keeps the caller's header map as passed; only of
 * makes the copy.
 */
public record ShadowRequestContext(String repoType,
                                   String originalTraceId,
                                   String requestUri,
                                   String endpoint,
                                   String requestMethod,
                                   MultivaluedMap<String, String> headers) {

    public static ShadowRequestContext of(String repoType,
                                   String originalTraceId,
                                   String requestUri,
                                   String endpoint,
                                   String requestMethod,
                                   MultivaluedMap<String, String> originalHeaders) {
        return new ShadowRequestContext(repoType, originalTraceId, requestUri, endpoint, requestMethod, copyHeaders(originalHeaders));
    }
    
    /**
     * Builds a new map with a fresh list per key; a null input yields an empty map rather than
     * null, so consumers can iterate the headers without a null check.
     */
    private static MultivaluedMap<String, String> copyHeaders(MultivaluedMap<String, String> original) {
        MultivaluedMap<String, String> copy = new MultivaluedHashMap<>();
        if (original != null) {
            original.forEach((key, values) -> copy.put(key, new ArrayList<>(values)));
        }
        return copy;
    }
}
