package org.talleto.queue.execution;

import jakarta.annotation.Nonnull;

import java.util.Objects;

import org.talleto.storage.db.event.entity.enums.NodeEventCursorType;
import org.talleto.workqueue.WorkItem;

/**
 * Identified by repo key and cursor type only; equals, hashCode and the unique key all use those
 * two fields.
 */
public class TriggerWorkQueueWorkItem extends WorkItem {

    private final String repoKey;
    private final NodeEventCursorType cursorType;

    public TriggerWorkQueueWorkItem(String repoKey, NodeEventCursorType cursorType) {
        super();
        this.repoKey = repoKey;
        this.cursorType = cursorType;
    }

    public String getRepoKey() {
        return this.repoKey;
    }

    public NodeEventCursorType getCursorType() {
        return this.cursorType;
    }


    /**
     * Key used to prevent concurrency of work items with same key.
     */
    @Override
    @Nonnull
    public String getUniqueKey() {
        // For example, repo "libs" gives "libs----" followed by the cursor type. Items with the
        // same pair share a key and are kept from running concurrently.
        return this.repoKey + "----" + cursorType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        TriggerWorkQueueWorkItem that = (TriggerWorkQueueWorkItem) o;
        return Objects.equals(repoKey, that.repoKey) &&
                cursorType == that.cursorType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(repoKey, cursorType);
    }
}
