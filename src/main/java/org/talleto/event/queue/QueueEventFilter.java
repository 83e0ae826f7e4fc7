package org.talleto.event.queue;

/**
 * Chooses the events that a persistent queue handles; the others are skipped (the cursor still passes them).
 */
@FunctionalInterface
public interface QueueEventFilter {

    boolean isRelevant(QueueEvent event);
}
