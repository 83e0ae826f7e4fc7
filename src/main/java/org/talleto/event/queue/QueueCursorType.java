package org.talleto.event.queue;

/**
 * Kind of persistent queue (and of its cursor over the event log).
 */
public enum QueueCursorType {
    FEDERATED_REPLICATION,
    INCREMENTAL_INDEX,
    GC,
    FEDERATION_SERVICE,
    EVIDENCE
}
