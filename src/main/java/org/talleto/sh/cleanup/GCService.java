package org.talleto.sh.cleanup;

import java.util.List;

import org.talleto.storage.GCCandidate;
import org.jfrog.storage.binstore.ifc.GarbageCollectorInfo;

/**
 * Deletes unreferenced binaries and their records.
 */
public interface GCService {

    /**
     * Deletes the candidate's binary from the binary store when nothing references it, recording the outcome
     * in the run info. True when the binary was deleted.
     */
    boolean executeBinaryCleaner(GCCandidate candidate, GarbageCollectorInfo gcInfo);

    /**
     * Deletes the binary records (blob infos) of the binaries with these SHA-256 checksums.
     */
    void deleteBlobInfos(List<String> sha2s);
}
