package org.talleto.repo.trash;

import java.util.List;

import org.talleto.storage.TrashCleanupCandidate;

/**
 * Collects the binaries of deleted trash files for garbage collection.
 */
public interface TrashGCHelper {

    /**
     * @return the collected candidates; the collection is emptied
     */
    List<TrashCleanupCandidate> getTrashFilesMarkedForGC();
}
