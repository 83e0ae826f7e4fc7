// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.jfbus.outbox.processor;

public class OutboxOperatorConfig {
    private final int batchSize;
    private final String tableName;

    private OutboxOperatorConfig(int batchSize, String tableName) {
        this.batchSize = batchSize;
        this.tableName = tableName;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getBatchSize() {
        return batchSize;
    }

    public String getTableName() {
        return tableName;
    }

    public static class Builder {
        private int batchSize = 100;
        private String tableName;

        public Builder batchSize(int batchSize) {
            this.batchSize = batchSize;
            return this;
        }

        public Builder tableName(String tableName) {
            this.tableName = tableName;
            return this;
        }

        public OutboxOperatorConfig build() {
            return new OutboxOperatorConfig(batchSize, tableName);
        }
    }
}
