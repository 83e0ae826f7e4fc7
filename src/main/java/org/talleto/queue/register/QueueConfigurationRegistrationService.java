/*
 * Single entry point for registering a new queue configuration.
 */
package org.talleto.queue.register;

import org.talleto.event.queue.QueueConfiguration;

public interface QueueConfigurationRegistrationService {

    /**
     * Register new {@link QueueConfiguration}
     */
    void addConfiguration(QueueConfiguration configuration);
}
