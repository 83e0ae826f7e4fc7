package org.talleto.util;

import java.io.Closeable;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

/**
 * Stream helpers.
 */
@Slf4j
public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Closes the resource if there is one; a failure to close is only logged.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            log.debug("Failed to close {}: {}", closeable, e.getMessage());
        }
    }
}
