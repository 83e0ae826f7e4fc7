/*
 * Resets a repository's incremental-index queue through the queue service and turns any failure
 * into a PackageException with status 500.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.service.PackageEventService;

import lombok.extern.slf4j.Slf4j;

import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueService;

@Slf4j
public class PackageEventServiceImpl implements PackageEventService {
    private final QueueService queueService;

    public PackageEventServiceImpl(QueueService queueService) {
        this.queueService = queueService;
    }

    public void resetQueueIfExist(String repoKey) throws PackageException {
        try {
            queueService.resetQueueIfExist(repoKey, QueueCursorType.INCREMENTAL_INDEX, "");
        } catch (Exception e) {
            // The full exception reaches the log only at debug level; the caller receives only its
            // message inside the PackageException.
            log.debug("", e);
            throw new PackageException(500, "Internal error", e.getMessage());
        }
    }
}
