/*
 * Runs queued work on an executor with a bounded number of worker tasks, with all mutable state
 * guarded by one monitor. offerWork puts an item into an ordered map of pending work keyed by
 * unique key, and execute starts workers while permits remain and some pending key is not running.
 * Each worker repeatedly takes the oldest pending key that is not running, locks it in the
 * conflicts guard, runs it, and marks it and its merged items done. A worker exits when nothing it
 * can take remains or when the limit was lowered below the active count. stopQueue drops pending
 * work and releases the waiters of that work.
 */
package org.talleto.workqueue;

import jakarta.annotation.Nonnull;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.common.concurrency.ConflictsGuard;
import org.talleto.async.AsyncExecutor;

/**
 * The work queue engine: pending items by unique key (in arrival order), up to {@code workers} workers on the
 * given executor, items of one key never at the same time, and each item run under the lock of its key in the
 * conflicts guard (an item whose key is locked elsewhere stays pending for a later run).
 */
@Slf4j
public class WorkQueueImpl<T extends WorkItem> implements WorkQueue<T> {

    private final String key;
    private final AsyncExecutor executor;
    private final ConflictsGuard<String> conflictsGuard;
    private final int maxExecTimeSec;
    private final int maxWaitForItemSec;

    private final Object lock = new Object();
    /**
     * Insertion order is the order in which items are taken; offerWork removes and re-puts a key,
     * so a replaced item moves to the end.
     */
    private final LinkedHashMap<String, PendingWork<T>> pending = new LinkedHashMap<>();
    /**
     * Holds the keys taken by a worker until their run ends; other workers skip such a key even
     * when a newer item for it is pending, so one key never runs twice at once in this queue.
     */
    private final Set<String> running = new HashSet<>();
    private int maxWorkers;
    /**
     * Counts worker tasks handed to the executor and not yet exited; it is raised before
     * submitting, so concurrent execute calls cannot exceed maxWorkers.
     */
    private int activeWorkers;
    private boolean stopped;

    public WorkQueueImpl(String key, int workers, AsyncExecutor executor, ConflictsGuard<String> conflictsGuard,
            int maxExecTimeSec, int maxWaitForItemSec) {
        this.key = key;
        this.maxWorkers = workers;
        this.executor = executor;
        this.conflictsGuard = conflictsGuard;
        this.maxExecTimeSec = maxExecTimeSec;
        this.maxWaitForItemSec = maxWaitForItemSec;
    }

    @Override
    public boolean offerWork(T workItem, Runnable runnable) {
        synchronized (lock) {
            if (stopped) {
                log.debug("Work queue {} is stopped, not accepting: {}", key, workItem.getUniqueKey());
                return false;
            }
            // Resets the timestamp, the identical items and the done latch, so offering the same
            // item object again starts a fresh wait.
            workItem.enqueued(System.currentTimeMillis());
            String itemKey = workItem.getUniqueKey();
            PendingWork<T> previous = pending.remove(itemKey);
            if (previous != null) {
                // The latest item and runnable replace the pending ones; the replaced items are done with it.
                workItem.replacing(previous.item);
                log.trace("Work queue {}: item {} replaces a pending one", key, itemKey);
            }
            pending.put(itemKey, new PendingWork<>(workItem, runnable));
            return true;
        }
    }

    @Override
    public boolean execute(T workItem, @Nonnull Runnable runnable) {
        if (!offerWork(workItem, runnable)) {
            return false;
        }
        execute();
        return true;
    }

    @Override
    public void execute() {
        while (true) {
            synchronized (lock) {
                // Stops when all permits are used or every pending key is already running, since a
                // new worker would then exit at once.
                if (stopped || activeWorkers >= maxWorkers || !hasRunnableItem()) {
                    return;
                }
                activeWorkers++;
            }
            try {
                executor.execute(this::work);
            } catch (RejectedExecutionException e) {
                synchronized (lock) {
                    activeWorkers--;
                    lock.notifyAll();
                }
                log.warn("Work queue {}: executor refused a worker: {}", key, e.getMessage());
                return;
            }
        }
    }

    private boolean hasRunnableItem() {
        for (String itemKey : pending.keySet()) {
            if (!running.contains(itemKey)) {
                return true;
            }
        }
        return false;
    }

    private void work() {
        // Holds the keys this worker found locked elsewhere; it skips them for the rest of its run
        // rather than retrying the same lock in a loop, while other workers may still try them.
        Set<String> lockedElsewhere = new HashSet<>();
        while (true) {
            PendingWork<T> work = null;
            synchronized (lock) {
                if (!stopped) {
                    Iterator<Map.Entry<String, PendingWork<T>>> iterator = pending.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, PendingWork<T>> entry = iterator.next();
                        if (!running.contains(entry.getKey()) && !lockedElsewhere.contains(entry.getKey())) {
                            work = entry.getValue();
                            iterator.remove();
                            running.add(entry.getKey());
                            break;
                        }
                    }
                }
                // Example of a lowered limit: with 4 active workers and the limit set to 2, the
                // next two workers to reach this check exit, after which activeWorkers is 2 and
                // the rest continue. A worker leaving this way puts its taken item back first.
                if (work == null || activeWorkers > maxWorkers) {
                    if (work != null) {
                        giveBack(work);
                    }
                    activeWorkers--;
                    // Wakes updateWorkers, which waits for the active count to drop.
                    lock.notifyAll();
                    return;
                }
            }
            if (!runItem(work)) {
                lockedElsewhere.add(work.item.getUniqueKey());
            }
        }
    }

    /**
     * @return false if the key was locked elsewhere and the item went back to pending
     */
    private boolean runItem(PendingWork<T> work) {
        String itemKey = work.item.getUniqueKey();
        boolean locked;
        try {
            // A zero wait means a key held elsewhere is never waited for; with no guard, every
            // item counts as locked.
            locked = conflictsGuard == null || conflictsGuard.tryToLock(itemKey, 0, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and treats the key as not locked, so the item goes back
            // to pending.
            Thread.currentThread().interrupt();
            locked = false;
        } catch (RuntimeException e) {
            log.warn("Work queue {}: failed to lock {}: {}", key, itemKey, e.getMessage());
            locked = false;
        }
        if (!locked) {
            log.debug("Work queue {}: item {} is locked elsewhere, leaving it pending", key, itemKey);
            synchronized (lock) {
                giveBack(work);
            }
            return false;
        }
        long start = System.currentTimeMillis();
        try {
            // Any failure of the runnable, errors included, is only logged, so the worker keeps
            // going and the cleanup below always runs.
            work.runnable.run();
        } catch (Throwable t) {
            log.error("Work queue {}: item {} failed: {}", key, itemKey, t.getMessage(), t);
        } finally {
            // The key is unlocked in the guard and removed from running before markDone, so a
            // waiter released by markDone finds the key free for a newer item.
            if (conflictsGuard != null) {
                try {
                    conflictsGuard.unlock(itemKey);
                } catch (RuntimeException e) {
                    log.warn("Work queue {}: failed to unlock {}: {}", key, itemKey, e.getMessage());
                }
            }
            long tookMillis = System.currentTimeMillis() - start;
            // A long run is only logged, never stopped; a maxExecTimeSec of zero or less turns the
            // check off.
            if (maxExecTimeSec > 0 && tookMillis > TimeUnit.SECONDS.toMillis(maxExecTimeSec)) {
                log.warn("Work queue {}: item {} ran {} ms, longer than the maximum of {} s", key, itemKey,
                        tookMillis, maxExecTimeSec);
            }
            synchronized (lock) {
                running.remove(itemKey);
                lock.notifyAll();
            }
            work.item.markDone();
        }
        return true;
    }

    /**
     * Puts an item that was taken but not run back in front, merged with a newer item of its key if one came.
     * Called under the lock.
     */
    private void giveBack(PendingWork<T> work) {
        String itemKey = work.item.getUniqueKey();
        running.remove(itemKey);
        // With no newer item of the key, the map is rebuilt to put this item first, since a
        // LinkedHashMap cannot insert at the front. Otherwise the newer item keeps its place and
        // takes over this item's identical items, so their waiters are released when it runs.
        if (!pending.containsKey(itemKey)) {
            LinkedHashMap<String, PendingWork<T>> rest = new LinkedHashMap<>(pending);
            pending.clear();
            pending.put(itemKey, work);
            pending.putAll(rest);
        } else {
            PendingWork<T> newer = pending.get(itemKey);
            newer.item.replacing(work.item);
        }
    }

    @Override
    public int availablePermits() {
        synchronized (lock) {
            // Right after updateWorkers lowers the limit, the difference can be negative; it is
            // clamped to 0.
            return Math.max(0, maxWorkers - activeWorkers);
        }
    }

    @Override
    public void stopQueue() {
        synchronized (lock) {
            // Workers see the flag at their next take and exit; an item that is already running
            // finishes.
            stopped = true;
            // Waiters of items that will never run are released.
            pending.values().forEach(work -> work.item.markDone());
            pending.clear();
            lock.notifyAll();
        }
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void waitForItemDone(T workItem) {
        try {
            // A maxWaitForItemSec of zero or less waits without a limit, because awaitDone then
            // ignores the timeout. An item merged into a newer one is still released, since
            // markDone counts down the latch of every identical item.
            if (!workItem.awaitDone(maxWaitForItemSec, TimeUnit.SECONDS)) {
                log.warn("Work queue {}: item {} not done after {} s, not waiting any longer", key,
                        workItem.getUniqueKey(), maxWaitForItemSec);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("Work queue {}: interrupted while waiting for item {}", key, workItem.getUniqueKey());
        }
    }

    @Override
    public int getQueueSize() {
        synchronized (lock) {
            return pending.size();
        }
    }

    @Override
    public int getMaxNumberOfWorkers() {
        synchronized (lock) {
            return maxWorkers;
        }
    }

    @Override
    public void updateWorkers(int newWorkers) throws InterruptedException {
        synchronized (lock) {
            maxWorkers = newWorkers;
            // Waits until enough workers exit; stopQueue ends the wait by setting stopped and
            // notifying, and raising the limit returns at once.
            while (activeWorkers > maxWorkers && !stopped) {
                lock.wait();
            }
        }
        // Starts workers for any new permits when the limit was raised.
        execute();
    }

    @Override
    @Nonnull
    public AsyncExecutor executor() {
        return executor;
    }

    private record PendingWork<T extends WorkItem>(T item, Runnable runnable) {
    }
}
