package org.talleto.queue.register;

import org.talleto.event.queue.QueueConfiguration;

/**
 * Interfaces for custom non-repository aware persistent queue.
 */
public interface GlobalQueueConfigurationRegistrar {

    QueueConfiguration getQueueConfiguration();

    String getQueueName();

    /**
     * Implementations return false to skip registration. By default every implementation
     * registers.
     */
    default boolean shouldRegister() {
        return true;
    }
}
