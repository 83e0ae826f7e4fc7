/*
 * Holds a response status and a header map; of() copies each header's value list into a new map,
 * so later edits to the source lists do not reach this context, and a null source gives an empty
 * map.
 */
package org.talleto.shadow;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.ArrayList;

public record ShadowResponseContext(int status, MultivaluedMap<String, Object> headers) {
    public static ShadowResponseContext of(int status, MultivaluedMap<String, Object> originalHeaders) {
        return new ShadowResponseContext(status, copyHeaders(originalHeaders));
    }

    private static MultivaluedMap<String, Object> copyHeaders(MultivaluedMap<String, Object> original) {
        MultivaluedMap<String, Object> copy = new MultivaluedHashMap<>();
        if (original != null) {
            original.forEach((key, values) -> copy.put(key, new ArrayList<>(values)));
        }
        return copy;
    }
}
