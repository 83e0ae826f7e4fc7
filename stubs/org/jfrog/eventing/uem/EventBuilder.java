// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.uem;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Builds an {@link Event}; the data is written as JSON with the data mapper.
 */
public class EventBuilder {
    private ObjectMapper dataMapper = new ObjectMapper();
    private String id;
    private String source;
    private String type;
    private String subject;
    private String dataSchema;
    private String key;
    private Object data;
    private final Map<String, String> eventHeaders = new LinkedHashMap<>();
    private final Map<String, String> transportHeaders = new LinkedHashMap<>();

    EventBuilder() {
    }

    public EventBuilder dataMapper(ObjectMapper dataMapper) {
        this.dataMapper = dataMapper;
        return this;
    }

    public EventBuilder id(String id) {
        this.id = id;
        return this;
    }

    public EventBuilder source(String source) {
        this.source = source;
        return this;
    }

    public EventBuilder type(String type) {
        this.type = type;
        return this;
    }

    public EventBuilder subject(String subject) {
        this.subject = subject;
        return this;
    }

    public EventBuilder dataSchema(String dataSchema) {
        this.dataSchema = dataSchema;
        return this;
    }

    public EventBuilder data(Object data) {
        this.data = data;
        return this;
    }

    public EventBuilder key(String key) {
        this.key = key;
        return this;
    }

    public EventBuilder eventHeader(String name, String value) {
        eventHeaders.put(name, value);
        return this;
    }

    public EventBuilder transportHeader(String name, String value) {
        transportHeaders.put(name, value);
        return this;
    }

    /**
     * @throws IllegalArgumentException if source or type is missing, or the data cannot be written as JSON
     */
    public Event build() {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(type, "type");
        byte[] bytes;
        try {
            bytes = data == null ? new byte[0] : dataMapper.writeValueAsBytes(data);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Event data cannot be written as JSON: " + e.getMessage(), e);
        }
        return new Event(id != null ? id : UUID.randomUUID().toString(), source, type, subject, dataSchema,
                Instant.now().toString(), key != null ? key : subject, bytes, eventHeaders, transportHeaders);
    }
}
