// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.uem;

import java.util.Map;

/**
 * A unified event (CloudEvents attributes, data, headers) as built by {@link EventBuilder}.
 */
public class Event {
    private final String id;
    private final String source;
    private final String type;
    private final String subject;
    private final String dataSchema;
    private final String time;
    private final String key;
    private final byte[] data;
    private final Map<String, String> eventHeaders;
    private final Map<String, String> transportHeaders;

    Event(String id, String source, String type, String subject, String dataSchema, String time, String key,
            byte[] data, Map<String, String> eventHeaders, Map<String, String> transportHeaders) {
        this.id = id;
        this.source = source;
        this.type = type;
        this.subject = subject;
        this.dataSchema = dataSchema;
        this.time = time;
        this.key = key;
        this.data = data;
        this.eventHeaders = Map.copyOf(eventHeaders);
        this.transportHeaders = Map.copyOf(transportHeaders);
    }

    public static EventBuilder builder() {
        return new EventBuilder();
    }

    public String getId() {
        return id;
    }

    public String getSource() {
        return source;
    }

    public String getType() {
        return type;
    }

    public String getSubject() {
        return subject;
    }

    public String getDataSchema() {
        return dataSchema;
    }

    public String getTime() {
        return time;
    }

    /**
     * The partition key (the subject unless set).
     */
    public String getKey() {
        return key;
    }

    /**
     * The data as JSON bytes.
     */
    public byte[] getData() {
        return data;
    }

    public Map<String, String> getEventHeaders() {
        return eventHeaders;
    }

    public Map<String, String> getTransportHeaders() {
        return transportHeaders;
    }
}
