// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.jfbus.client;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.web.client.RestClient;

/**
 * The REST client of the broker API.
 */
public class ApiClient {

    private final RestClient restClient;
    private String basePath = "/";

    public ApiClient(RestClient restClient, ObjectMapper objectMapper, DateFormat dateFormat) {
        this.restClient = restClient;
    }

    /**
     * ISO 8601 in UTC.
     */
    public static DateFormat createDefaultDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getBasePath() {
        return basePath;
    }
}
