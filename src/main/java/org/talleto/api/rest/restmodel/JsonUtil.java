/*
 * Converts REST models to and from JSON through one shared Jackson mapper, which writes any model
 * to a string and reads a stream into a generically typed model.
 */
package org.talleto.api.rest.restmodel;

import java.io.IOException;
import java.io.InputStream;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON conversions of REST models.
 */
public final class JsonUtil {

    /**
     * With unknown properties not failing, a JSON body that carries fields the model lacks is
     * still read, and those fields are dropped.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtil() {
    }

    public static String jsonToString(Object model) {
        try {
            return MAPPER.writeValueAsString(model);
        } catch (JsonProcessingException e) {
            // The checked Jackson error is rethrown unchecked, so callers of jsonToString need no
            // try block.
            throw new IllegalArgumentException("Could not write " + model.getClass().getName() + " as JSON", e);
        }
    }

    public static <T> T mapDataToModel(InputStream input, TypeReference<T> type) throws IOException {
        // The TypeReference keeps the full generic type, such as a list of models, which a plain
        // Class cannot express.
        return MAPPER.readValue(input, type);
    }
}
