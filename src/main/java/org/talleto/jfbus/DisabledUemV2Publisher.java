package org.talleto.jfbus;

/**
 * No-op {@link UemV2Publisher} used when the UEM v2 publisher is disabled.
 * Returned via {@link DisabledUemV2PublisherConfiguration} when {@link UemV2PublisherConfiguration#ENABLED_EXPRESSION}
 * is false.
 */
class DisabledUemV2Publisher implements UemV2Publisher {
    @Override
    public void publish(UemV2PublishRequest request) {
        // no-op: UEM v2 is disabled
    }

    /**
     * createTopic is also a no-op, so callers that create topics need no separate enabled check.
     */
    @Override
    public void createTopic(String entityType, int partitions) {
        // no-op: UEM v2 is disabled
    }
}
