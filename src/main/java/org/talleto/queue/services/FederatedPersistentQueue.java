/*
 * Extends the persistent queue contract with operations that read, reset and recover the cursor's
 * stored status.
 */
package org.talleto.queue.services;

import org.talleto.storage.db.event.entity.enums.NodeEventCursorStatus;

public interface FederatedPersistentQueue extends PersistentQueue {
    void resetStatusIfEquals(NodeEventCursorStatus sourceStatus);

    boolean isStatus(NodeEventCursorStatus status);

    void recoverExhausted();
}
