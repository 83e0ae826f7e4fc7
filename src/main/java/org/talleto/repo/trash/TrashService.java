package org.talleto.repo.trash;

import java.util.List;

import org.talleto.storage.GCCandidate;

/**
 * The trash repository: where deleted items go before they are gone for good.
 */
public interface TrashService {

    /**
     * @return the binaries of files removed from the trash that garbage collection may delete
     */
    List<GCCandidate> getTrashBinariesMarkedForGC();
}
