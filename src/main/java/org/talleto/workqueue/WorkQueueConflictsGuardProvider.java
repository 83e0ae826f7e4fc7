package org.talleto.workqueue;

import org.jfrog.common.concurrency.ConflictsGuard;

/**
 * Supplies the guard that keeps work items of the same key from running at the same time (across nodes).
 */
@FunctionalInterface
public interface WorkQueueConflictsGuardProvider {

    ConflictsGuard<String> get(String key, WorkQueueInfo info);
}
