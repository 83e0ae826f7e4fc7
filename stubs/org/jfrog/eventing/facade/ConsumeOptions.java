// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.facade;

/**
 * How a subscription consumes: how often an uncommitted batch is delivered again, and the pause before that.
 */
public class ConsumeOptions {
    private final int maxRedeliveryCount;
    private final long errorRetryDelayMs;
    private final int maxBatchSize;

    private ConsumeOptions(Builder builder) {
        this.maxRedeliveryCount = builder.maxRedeliveryCount;
        this.errorRetryDelayMs = builder.errorRetryDelayMs;
        this.maxBatchSize = builder.maxBatchSize;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getMaxRedeliveryCount() {
        return maxRedeliveryCount;
    }

    public long getErrorRetryDelayMs() {
        return errorRetryDelayMs;
    }

    public int getMaxBatchSize() {
        return maxBatchSize;
    }

    public static class Builder {
        private int maxRedeliveryCount = 5;
        private long errorRetryDelayMs = 1000;
        private int maxBatchSize = 100;

        public Builder maxRedeliveryCount(int maxRedeliveryCount) {
            this.maxRedeliveryCount = maxRedeliveryCount;
            return this;
        }

        public Builder errorRetryDelayMs(long errorRetryDelayMs) {
            this.errorRetryDelayMs = errorRetryDelayMs;
            return this;
        }

        public ConsumeOptions build() {
            return new ConsumeOptions(this);
        }
    }
}
