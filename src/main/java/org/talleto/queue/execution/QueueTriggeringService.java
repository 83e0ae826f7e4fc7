package org.talleto.queue.execution;

import java.util.Set;

import org.talleto.event.queue.QueueCursorType;
import org.talleto.spring.ReloadableBean;

/**
 * Triggering service interface for the persistent queues.
 */
public interface QueueTriggeringService extends ReloadableBean {
    /**
     * Trigger all queues by time.
     */
    void triggerQueuesByTime();

    /**
     * Trigger a certain queue with a certain marker type.
     *
     * @param queueName    the queue name to trigger
     * @param markerType   the marker type to trigger with
     */
    void triggerQueues(String queueName, QueueCursorType markerType);

    /**
     * Trigger a set of queues.
     *
     * @param queueNames queues names that need to be triggered
     */
    void triggerQueues(Set<String> queueNames);
}
