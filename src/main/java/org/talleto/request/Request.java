package org.talleto.request;

import java.util.Enumeration;
import java.util.Map;

import jakarta.annotation.Nullable;

/**
 * A request the program serves: from a client over HTTP or made internally.
 */
public interface Request {

    @Nullable
    String getParameter(String name);

    /**
     * The first value of the header, or null.
     */
    @Nullable
    String getHeader(String headerName);

    /**
     * All values of the header; empty when it is absent.
     */
    Enumeration<String> getHeaderValues(String headerName);

    /**
     * Each header with its first value.
     */
    Map<String, String> getHeaders();

    /**
     * @return the request URI as received (path and query), or the internal path
     */
    String getUri();

    /**
     * True for a HEAD request: the caller wants the headers only.
     */
    boolean isHeadOnly();

    /**
     * True when the request asks for a byte range of the content.
     */
    default boolean isRange() {
        return getHeader("Range") != null;
    }
}
