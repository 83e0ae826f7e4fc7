/*
 * Exposes a work queue's key, queue size, worker count and free permits as read-only JMX
 * attributes. Each getter asks the wrapped queue on every call, so the values shown are live
 * rather than snapshots.
 */
package org.talleto.workqueue.mbean;

import org.talleto.workqueue.WorkItem;
import org.talleto.workqueue.WorkQueue;

/**
 * Shows a work queue over JMX.
 */
public class WorkQueueWrapper implements WorkQueueWrapperMBean {

    private final WorkQueue<WorkItem> workQueue;

    public WorkQueueWrapper(WorkQueue<WorkItem> workQueue) {
        this.workQueue = workQueue;
    }

    @Override
    public String getKey() {
        return workQueue.getKey();
    }

    @Override
    public int getQueueSize() {
        return workQueue.getQueueSize();
    }

    @Override
    public int getMaxNumberOfWorkers() {
        return workQueue.getMaxNumberOfWorkers();
    }

    @Override
    public int getAvailablePermits() {
        return workQueue.availablePermits();
    }
}
