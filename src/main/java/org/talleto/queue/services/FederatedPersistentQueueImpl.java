/*
 * Adds status handling to a persistent queue whose cursor carries a stored status. Each status
 * check reads the current marker cursor again. Each reset sets the cursor to HEALTHY and then asks
 * the triggering service to run the queues for this repo and cursor type. Recovery from EXHAUSTED
 * runs the error service's recovery first and then the conditional reset.
 */
package org.talleto.queue.services;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.event.queue.QueueConfiguration;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorStatus;
import org.talleto.storage.db.event.model.NodeEventCursor;

@Slf4j
public class FederatedPersistentQueueImpl extends PersistentQueueImpl implements FederatedPersistentQueue {

    public FederatedPersistentQueueImpl(QueueConfiguration queueConfiguration, String repoKey) {
        super(queueConfiguration, repoKey);
    }

    @Override
    public boolean isStatus(NodeEventCursorStatus status) {
        NodeEventCursor nodeEventCursor = getCurrentMarkerCursorForQueue();
        log.debug("Cursor '{}' returned: {}", cursorName, nodeEventCursor.getStatus());
        return status.equals(nodeEventCursor.getStatus());
    }

    @Override
    public void recoverExhausted() {
        log.info("Attempting recovery for exhausted queue: '{}'", getName());
        persistentQueueErrorService.triggerRecovery(this);
        // The status changes only if it is still EXHAUSTED at this point, because the update is
        // from one given status to another.
        resetStatusIfEquals(NodeEventCursorStatus.EXHAUSTED);
    }

    @Override
    public void resetStatusIfEquals(NodeEventCursorStatus sourceStatus) {
        updateFromStatusToStatus(sourceStatus, NodeEventCursorStatus.HEALTHY);
        triggeringService.triggerQueues(repoKey, queueConfiguration.getCursorType());
    }

    @Override
    public void resetStatus() {
        updateStatus(NodeEventCursorStatus.HEALTHY);
        triggeringService.triggerQueues(repoKey, queueConfiguration.getCursorType());
    }

    @Override
    public boolean isPaused() {
        if (ConstantValues.federatedRepoAsyncFullSyncEnabled.getBoolean()) {
            return !isStatus(NodeEventCursorStatus.HEALTHY);
        }
        return !isStatus(NodeEventCursorStatus.HEALTHY)
                && !isStatus(NodeEventCursorStatus.PENDING_FS);
    }
}
