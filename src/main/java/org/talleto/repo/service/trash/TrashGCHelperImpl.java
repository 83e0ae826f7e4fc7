/*
 * Collects trash files as cleanup candidates for garbage collection and hands them out in one
 * batch. markTrashFileForGC accepts only non-folder files under the trash path and queues their
 * checksums and size. The queue is size-capped and ordered by length, smallest first, so overflow
 * always evicts the smallest candidate. getTrashFilesMarkedForGC drains the whole queue at once
 * under the same lock.
 */
package org.talleto.repo.service.trash;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

import lombok.NonNull;

import org.talleto.checksum.ChecksumsInfo;
import org.talleto.common.ConstantValues;
import org.talleto.fs.FileInfo;
import org.talleto.repo.trash.TrashGCHelper;
import org.talleto.storage.TrashCleanupCandidate;
import org.talleto.util.RepoPathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TrashGCHelperImpl implements TrashGCHelper {
    private static final Logger log = LoggerFactory.getLogger(TrashGCHelperImpl.class);
    /**
     * Min-heap by size: poll() removes the smallest candidate, so the queue keeps the largest
     * files when over the cap.
     */
    private final Queue<TrashCleanupCandidate> gcQueue = new PriorityQueue<>(Comparator.comparingLong(TrashCleanupCandidate::getLength));
    private final long maxQueueLength = ConstantValues.gcTrashBinariesCleanupMaxQueueLength.getLong();

    public void markTrashFileForGC(@NonNull FileInfo fileInfo) {
        // gc of trashcan files only
        if (!RepoPathUtils.isTrash(fileInfo.getRepoPath()) || fileInfo.isFolder()) {
            return;
        }
        ChecksumsInfo csInfo = fileInfo.getChecksumsInfo();
        synchronized (this) {
            gcQueue.add(new TrashCleanupCandidate(csInfo.getSha1(), csInfo.getSha256(), fileInfo.getSize()));
            // drop the smallest file if the queue is full
            if (gcQueue.size() > maxQueueLength) {
                gcQueue.poll();
                log.info("Trash cleanup GC queue has exceeded its size limits");
            }
        }
    }

    public void addCleanupCandidate(TrashCleanupCandidate candidate) {
        gcQueue.add(candidate);
    }

    @Override
    @NonNull
    public List<TrashCleanupCandidate> getTrashFilesMarkedForGC() {
        synchronized (this) {
            // The list copies the heap's iteration order, which is not sorted by size. Clearing
            // inside the lock means each candidate is returned to exactly one caller.
            if (!gcQueue.isEmpty()) {
                List<TrashCleanupCandidate> results = new ArrayList<>(gcQueue.size());
                results.addAll(gcQueue);
                gcQueue.clear();
                return results;
            }
        }
        return Collections.emptyList();
    }
}
