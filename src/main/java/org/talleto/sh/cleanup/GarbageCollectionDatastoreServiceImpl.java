package org.talleto.sh.cleanup;

import java.util.concurrent.atomic.AtomicReference;

import org.jfrog.storage.binstore.ifc.GarbageCollectorInfo;
import org.springframework.stereotype.Service;

/**
 * Keeps the record of the last finished garbage collection run of this node, since the program started.
 */
@Service
public class GarbageCollectionDatastoreServiceImpl implements GarbageCollectionDatastoreService {

    private final AtomicReference<GarbageCollectorInfo> lastRun = new AtomicReference<>();

    @Override
    public GarbageCollectorInfo getLastGCRunInfo() {
        return lastRun.get();
    }

    @Override
    public void storeGCRunInfo(GarbageCollectorInfo gcInfo) {
        lastRun.set(gcInfo);
    }
}
