// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.facade;

import java.util.Map;

/**
 * A message of a topic: partition key, headers and payload bytes.
 */
public class Message {
    private final String key;
    private final Map<String, String> headers;
    private final byte[] payload;

    private Message(String key, Map<String, String> headers, byte[] payload) {
        this.key = key;
        this.headers = headers == null ? Map.of() : Map.copyOf(headers);
        this.payload = payload;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getKey() {
        return key;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getPayload() {
        return payload;
    }

    public static class Builder {
        private String key;
        private Map<String, String> headers;
        private byte[] payload;

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder payload(byte[] payload) {
            this.payload = payload;
            return this;
        }

        public Message build() {
            return new Message(key, headers, payload);
        }
    }
}
