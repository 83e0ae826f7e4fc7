package org.talleto.workqueue;

import java.util.function.Predicate;

/**
 * Tells, by queue key, whether an existing work queue should be removed by the cleanup job.
 */
@FunctionalInterface
public interface RemoveWorkQueuePredicate extends Predicate<String> {
}
