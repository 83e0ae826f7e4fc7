package org.talleto.storage.binstore.service.cleanup.events;

/**
 * Triggers the GC queue a while after storage events were appended.
 */
public interface StorageEventsTriggerService {

    /**
     * Schedules one delayed run of the GC queue, unless enough runs are already waiting.
     */
    void scheduleTrigger();
}
