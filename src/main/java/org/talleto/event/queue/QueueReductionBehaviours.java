package org.talleto.event.queue;

/**
 * The reduction chain that a queue applies to each batch of events before handing it on (see the
 * implementations in {@code org.talleto.queue.behaviors}).
 */
public enum QueueReductionBehaviours {
    None,
    Basic,
    FederatedReplication,
    IncrementalIndex
}
