/*
 * Spring configuration that defines the work queue on which asynchronous persistent queue triggers
 * run, sized by a configurable thread count.
 */
package org.talleto.queue.execution;

import jakarta.annotation.Nonnull;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.common.ConstantValues;
import org.talleto.workqueue.WorkQueueInfo;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * WorkQueue configuration used by Triggering Persistent queues
 *
 */
@Configuration
public class PersistentQueueWorkQueueInfoConfig {

    public static final String PERSISTENT_QUEUE_TRIGGERING_WQ_NAME = "Persistent Queue Triggering";

    /**
     * WQ configuration for PersistentQueue trigger work items
     */
    @Bean
    public WorkQueueInfo triggerPersistentQueueWorkQueueInfo( @Nonnull AddonsManager addonsManager ) {
        // The HA addon is resolved inside the lambda each time a conflicts guard is needed for a
        // key, not once when the bean is created.
        return new WorkQueueInfo( ConstantValues.persistentQueueTriggerNumberOfThreads.getInt(),
                PERSISTENT_QUEUE_TRIGGERING_WQ_NAME,
                (key, info) -> addonsManager.addonByType( HaAddon.class ).getConflictsGuard( key ) );
    }

}
