package org.talleto.workqueue;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An item of a {@link WorkQueue}. Items with the same {@link #getUniqueKey()} are one pending work: the latest
 * one carries the others as its identical items, and all of them are done when it has run.
 */
public abstract class WorkItem {

    private transient volatile long addedToQueueTimestamp;
    private transient List<WorkItem> identicalWorkItems = List.of(this);
    private transient volatile CountDownLatch done = new CountDownLatch(1);

    /**
     * Key used to prevent concurrency of work items with same key.
     */
    @Nonnull
    public abstract String getUniqueKey();

    /**
     * Time in millis at which the item was put on a queue.
     */
    public long getAddedToQueueTimestamp() {
        return addedToQueueTimestamp;
    }

    /**
     * This item and the items of the same key that it replaced while pending.
     */
    public List<WorkItem> getIdenticalWorkItems() {
        return identicalWorkItems;
    }

    void enqueued(long timestamp) {
        addedToQueueTimestamp = timestamp;
        identicalWorkItems = List.of(this);
        done = new CountDownLatch(1);
    }

    void replacing(WorkItem pending) {
        List<WorkItem> items = new ArrayList<>(pending.identicalWorkItems);
        items.addAll(identicalWorkItems);
        identicalWorkItems = List.copyOf(items);
    }

    void markDone() {
        for (WorkItem item : identicalWorkItems) {
            item.done.countDown();
        }
    }

    boolean awaitDone(long timeout, TimeUnit unit) throws InterruptedException {
        if (timeout <= 0) {
            done.await();
            return true;
        }
        return done.await(timeout, unit);
    }
}
