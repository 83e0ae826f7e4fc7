package org.talleto.logging.sumo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Encodes batched Sumo lines into a single UTF-8 body.
 */
class SumoBatchBodies {
    /**
     * This is only the starting capacity. The stream grows when the encoded lines need more room.
     */
    private static final int INITIAL_BUFFER_SIZE = 256;

    private SumoBatchBodies() {
    }

    static byte[] encodeUtf8(List<String> lines) {
        // An empty batch returns a zero-length array without creating a stream.
        if (lines.isEmpty()) {
            return new byte[0];
        }

        // Lines are written as-is, one after another, without separators.
        ByteArrayOutputStream out = new ByteArrayOutputStream(INITIAL_BUFFER_SIZE);
        for (String line : lines) {
            out.writeBytes(line.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
