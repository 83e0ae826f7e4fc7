/*
 * Deserializes a JSON stream into an instance of the given class through one shared mapper that
 * skips unknown properties instead of failing.
 */
package org.talleto.api.jackson;

import java.io.IOException;
import java.io.InputStream;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads JSON into model objects; unknown properties are ignored.
 */
public final class JacksonReader {

    /**
     * Built once and shared by every call, which is fine because a configured ObjectMapper is
     * thread-safe.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JacksonReader() {
    }

    public static <T> T streamAsClass(InputStream input, Class<T> clazz) throws IOException {
        return MAPPER.readValue(input, clazz);
    }
}
