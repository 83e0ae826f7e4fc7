package org.talleto.sh.cleanup;

import org.jfrog.storage.binstore.ifc.GarbageCollectorInfo;

/**
 * Keeps the record of the garbage collection runs.
 */
public interface GarbageCollectionDatastoreService {

    /**
     * The record of the last finished run, or null when none ran yet.
     */
    GarbageCollectorInfo getLastGCRunInfo();

    /**
     * Records a finished run as the last one.
     */
    void storeGCRunInfo(GarbageCollectorInfo gcInfo);
}
