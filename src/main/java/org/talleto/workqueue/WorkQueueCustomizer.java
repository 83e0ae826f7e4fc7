/*
 * Lets beans wrap or replace each newly created work queue in turn.
 */
package org.talleto.workqueue;

public interface WorkQueueCustomizer<T extends WorkItem> {
    WorkQueue<T> customizeWorkQueue(WorkQueue<T> workQueue);
}
