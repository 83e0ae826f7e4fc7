package org.talleto.queue.services;

import org.talleto.event.queue.QueueConfiguration;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueOperations;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorStatus;
import org.talleto.storage.db.event.model.NodeEventCursor;

public interface PersistentQueue extends QueueOperations {

    /**
     * Outcome of one trigger() run.
     */
    enum TriggerResult {
        FINISHED_ALL,
        FINISHED_WITH_HANDLED_ERROR,
        FINISHED_WITH_UNHANDLED_ERROR,
        NOTHING_TO_DO,
        NOT_AVAILABLE
    }

    /**
     * Triggers the queue in order to process pending or new messages
     *
     * @return The result of the queue run
     */
    TriggerResult trigger();

    /**
     * Release the queue resources, so the instance is effectively dead.
     */
    void shutdown();

    /**
     * Returns the full name for the queue.
     */
    String getName();

    /**
     * Returns the key of the repository this queue is assigned to.
     */
    String getRepoKey();

    /**
     * Returns the queue configuration passed in when this queue was created
     */
    QueueConfiguration getQueueConfiguration();

    /**
     * Returns the current marker cursor of this queue.
     */
    NodeEventCursor getCurrentMarkerCursorForQueue();

    /**
     * Resets the marker's cursor to the specified id.
     */
    void reset(String cursorName, long eventId);

    /**
     * Resets the marker's cursor.
     */
    void reset(boolean fromLatest);

    /**
     * Returns true only when this call created the marker. It returns false if the marker already
     * existed or creation was skipped.
     */
    boolean createMarkerIfNotExists();

    void copyCursor(String cursorName, QueueCursorType type);

    /**
     * Overwrites the status unconditionally, unlike updateFromStatusToStatus.
     */
    void updateStatus(NodeEventCursorStatus status);

    /**
     * Compare-and-set on status. Nothing changes when the current status differs from
     * sourceStatus.
     */
    void updateFromStatusToStatus(NodeEventCursorStatus sourceStatus, NodeEventCursorStatus targetStatus);

    /**
     * The global queue implementation returns true.
     */
    boolean shouldAlwaysTrigger();
}
