package org.talleto.sh.cleanup;

/**
 * The ways binaries are garbage collected; the name is the strategy of a run's
 * {@link org.jfrog.storage.binstore.ifc.GarbageCollectorInfo}.
 */
public enum GarbageCollectorStrategy {
    /**
     * Binaries whose last reference went away, found from the storage events log.
     */
    EVENTS_GC,
    /**
     * Binaries of files emptied from the trash and marked for collection.
     */
    TRASH_BINARIES_MARKED_FOR_GC
}
