// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.jfbus.outbox.scheduler.mt;

public class OutboxJobSchedulerConfig {
    private final String namespace;
    private final String metaTenantId;
    private final long pollIntervalMillis;

    private OutboxJobSchedulerConfig(Builder builder) {
        this.namespace = builder.namespace;
        this.metaTenantId = builder.metaTenantId;
        this.pollIntervalMillis = builder.pollIntervalMillis;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getNamespace() {
        return namespace;
    }

    public String getMetaTenantId() {
        return metaTenantId;
    }

    public long getPollIntervalMillis() {
        return pollIntervalMillis;
    }

    public static class Builder {
        private String namespace;
        private String metaTenantId;
        private long pollIntervalMillis = 1000;

        public Builder namespace(String namespace) {
            this.namespace = namespace;
            return this;
        }

        public Builder metaTenantId(String metaTenantId) {
            this.metaTenantId = metaTenantId;
            return this;
        }

        public OutboxJobSchedulerConfig build() {
            return new OutboxJobSchedulerConfig(this);
        }
    }
}
