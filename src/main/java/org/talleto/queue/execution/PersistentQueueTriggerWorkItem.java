package org.talleto.queue.execution;

import jakarta.annotation.Nonnull;

import java.util.Objects;

import org.talleto.queue.services.PersistentQueue;
import org.talleto.workqueue.WorkItem;

/**
 * A trigger of one persistent queue on the triggering work queue. Identified by the queue's name (its cursor
 * name, unique per repo key, cursor type and variant); equals, hashCode and the unique key all use it, so
 * triggers of the same queue that wait together run once.
 */
public class PersistentQueueTriggerWorkItem extends WorkItem {

    private final PersistentQueue queue;

    public PersistentQueueTriggerWorkItem(PersistentQueue queue) {
        super();
        this.queue = queue;
    }

    public PersistentQueue getQueue() {
        return this.queue;
    }


    /**
     * Key used to prevent concurrency of work items with same key.
     */
    @Override
    @Nonnull
    public String getUniqueKey() {
        return queue.getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        PersistentQueueTriggerWorkItem that = (PersistentQueueTriggerWorkItem) o;
        return Objects.equals(queue.getName(), that.queue.getName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(queue.getName());
    }
}
