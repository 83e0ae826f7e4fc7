/*
 * Supplies the trash repository's garbage-collection candidates by turning the trash GC helper's
 * cleanup candidates into GCCandidate objects. For each helper candidate, the binary service is
 * looked up by SHA-1 to add the MD5 that the trash candidate lacks; SHA-1, SHA-256 and length are
 * copied across. The result is a new list built on each call.
 */
package org.talleto.repo.trash;

import java.util.ArrayList;
import java.util.List;

import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.springframework.stereotype.Service;
import org.talleto.checksum.ChecksumType;
import org.talleto.sh.acl.ArtifactoryBinaryService;
import org.talleto.storage.GCCandidate;
import org.talleto.storage.TrashCleanupCandidate;

/**
 * The trash repository's side of garbage collection: the binaries of files deleted from the trash, as the
 * trash GC helper collected them.
 */
@Service
public class TrashServiceImpl implements TrashService {

    private final TrashGCHelper trashGCHelper;
    private final ArtifactoryBinaryService binaryService;

    public TrashServiceImpl(TrashGCHelper trashGCHelper, ArtifactoryBinaryService binaryService) {
        this.trashGCHelper = trashGCHelper;
        this.binaryService = binaryService;
    }

    @Override
    public List<GCCandidate> getTrashBinariesMarkedForGC() {
        List<GCCandidate> candidates = new ArrayList<>();
        // Each call asks the helper for its current candidates, so the returned list reflects
        // whatever the helper holds at that moment.
        for (TrashCleanupCandidate candidate : trashGCHelper.getTrashFilesMarkedForGC()) {
            // The trash candidate carries SHA-1, SHA-256 and length but no MD5, so the binary
            // store is searched by SHA-1 to find it.
            BinaryElement binary = binaryService.findBinary(ChecksumType.sha1, candidate.getSha1());
            // A binary that is no longer found still yields a candidate, with a null MD5, rather
            // than being skipped; the first constructor argument is always null here.
            candidates.add(new GCCandidate(null, candidate.getSha1(), candidate.getSha256(),
                    binary == null ? null : binary.getMd5(), candidate.getLength()));
        }
        return candidates;
    }
}
