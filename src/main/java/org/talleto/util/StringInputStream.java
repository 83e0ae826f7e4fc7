package org.talleto.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * A stream of a string's UTF-8 bytes.
 */
public class StringInputStream extends ByteArrayInputStream {

    public StringInputStream(String content) {
        super(content.getBytes(StandardCharsets.UTF_8));
    }
}
