package org.talleto.jfbus;

/**
 * Publishes unified (UEM v2) events to the event bus. Exactly one bean exists: the real publisher or a no-op
 * one, depending on configuration.
 */
public interface UemV2Publisher {

    /**
     * Publishes the event; failures are logged, never thrown.
     */
    void publish(UemV2PublishRequest request);

    /**
     * Creates the topic of the entity type if it does not exist.
     */
    void createTopic(String entityType, int partitions);
}
