package org.talleto.workqueue;

import jakarta.annotation.Nonnull;

import org.talleto.async.AsyncExecutor;

/**
 * A queue of work items run by a limited number of workers. At most one item per unique key is pending: a new
 * item with the key of a pending one replaces it (the pending one becomes one of its identical items), and
 * items of the same key never run at the same time.
 */
public interface WorkQueue<T extends WorkItem> {

    /**
     * Adds the item without starting a worker.
     *
     * @return false if the queue does not accept it (stopped)
     */
    boolean offerWork(T workItem, Runnable runnable);

    /**
     * Number of workers that could still be started.
     */
    int availablePermits();

    void stopQueue();

    String getKey();

    /**
     * Waits until the item (or the item it was merged into) is done, at most the queue's wait time.
     */
    void waitForItemDone(T workItem);

    int getQueueSize();

    int getMaxNumberOfWorkers();

    /**
     * Changes the number of workers; when lowered, waits until the extra workers are done.
     */
    void updateWorkers(int newWorkers) throws InterruptedException;

    /**
     * Starts workers for the pending items.
     */
    void execute();

    /**
     * Offers the item and starts workers.
     *
     * @return false if the item was not accepted
     */
    boolean execute(T workItem, @Nonnull Runnable runnable);

    @Nonnull
    AsyncExecutor executor();
}
