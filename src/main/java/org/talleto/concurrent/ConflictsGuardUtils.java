package org.talleto.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.common.concurrency.ConflictsGuard;

/**
 * Helpers for running work under the locks of a {@link ConflictsGuard}.
 */
@Slf4j
public final class ConflictsGuardUtils {

    private ConflictsGuardUtils() {
    }

    /**
     * Takes the lock of every key (in a stable order, so two callers with overlapping keys cannot dead-lock),
     * runs the callable and releases the locks it took.
     *
     * @throws LockAlreadyTakenException if a key is still held by another holder after the timeout
     * @throws LockingFailedException    if locking was interrupted or the guard failed
     * @throws Exception                 whatever the callable throws
     */
    public static <K, T> T runWithLocks(ConflictsGuard<K> conflictsGuard, Set<K> keys, long timeout,
            TimeUnit timeUnit, Callable<T> callable) throws Exception {
        List<K> acquired = new ArrayList<>();
        try {
            for (K key : ordered(keys)) {
                boolean locked;
                try {
                    locked = conflictsGuard.tryToLock(key, timeout, timeUnit);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new LockingFailedException("Interrupted while acquiring lock on: " + key, e);
                } catch (RuntimeException e) {
                    throw new LockingFailedException("Failed to acquire lock on: " + key + ": " + e.getMessage(), e);
                }
                if (!locked) {
                    throw new LockAlreadyTakenException(
                            "Lock on: " + key + " is already taken (waited " + timeout + " " + timeUnit + ")");
                }
                acquired.add(key);
            }
            return callable.call();
        } finally {
            for (int i = acquired.size() - 1; i >= 0; i--) {
                K key = acquired.get(i);
                try {
                    conflictsGuard.unlock(key);
                } catch (RuntimeException e) {
                    log.warn("Failed to release lock on: {}: {}", key, e.getMessage());
                    log.debug("Failed to release lock on: {}", key, e);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <K> List<K> ordered(Set<K> keys) {
        if (keys.stream().allMatch(Comparable.class::isInstance)) {
            return new ArrayList<>((Set<K>) new TreeSet<>(keys));
        }
        return new ArrayList<>(keys);
    }
}
