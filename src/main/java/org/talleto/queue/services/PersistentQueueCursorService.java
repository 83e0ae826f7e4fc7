/*
 * Contract for queue cursors, each identified by its name. It covers moving and resetting the
 * event marker; creating, copying and deleting cursors; and changing their status. It also reports
 * queue status against the repo's oldest event and exposes a cached id of the latest event.
 */
package org.talleto.queue.services;

import jakarta.annotation.Nonnull;

import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueStatus;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorStatus;
import org.talleto.storage.db.event.model.NodeEventCursor;

public interface PersistentQueueCursorService {
    void updateCursor(@Nonnull String cursorName, long newMarker);

    void resetMarker(String cursorName, long eventId);

    void deleteMarker(String cursorName);

    NodeEventCursor getCursorAndCreateIfNeeded(@Nonnull String cursorName, @Nonnull QueueCursorType type);

    QueueStatus getStatus(String repoKey, String cursorName);

    boolean createMarkerIfNotExists(String repoKey, String cursorName, QueueCursorType type);

    void copyCursor(String repoKey, String cursorName, NodeEventCursor oldNodeEventCursor);

    void updateCursorStatus(@Nonnull String cursorName, @Nonnull NodeEventCursorStatus status);

    void updateFromStatusToStatus(@Nonnull String cursorName, @Nonnull NodeEventCursorStatus sourceStatus, @Nonnull NodeEventCursorStatus targetStatus);

    long getCachedLatestEventId();
}
