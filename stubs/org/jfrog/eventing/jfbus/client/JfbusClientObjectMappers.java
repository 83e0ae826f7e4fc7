// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.jfbus.client;

import java.text.DateFormat;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Object mappers of the broker REST API.
 */
public final class JfbusClientObjectMappers {

    private JfbusClientObjectMappers() {
    }

    public static ObjectMapper createApiMapper(DateFormat dateFormat) {
        return new ObjectMapper()
                .findAndRegisterModules()
                .setDateFormat(dateFormat)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
}
