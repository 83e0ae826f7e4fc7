package org.talleto.api.common;

import java.util.List;

import jakarta.annotation.Nullable;

import lombok.Getter;

import org.talleto.common.status.StatusEntry;
import org.talleto.exception.CancelException;

/**
 * The outcome of a move or copy: the usual entries plus how many files and folders were moved.
 */
@Getter
public class MoveMultiStatusHolder extends BasicStatusHolder {

    private int movedArtifactsCount;
    private int movedFoldersCount;

    public void artifactsMoved(int count) {
        movedArtifactsCount += count;
    }

    public void folderMoved() {
        movedFoldersCount++;
    }

    /**
     * The first {@link CancelException} recorded after the given entry (from the start when it is
     * null): a listener or interceptor vetoed the operation since that point.
     */
    @Nullable
    public CancelException getCancelException(@Nullable StatusEntry previousEntry) {
        List<StatusEntry> entries = getEntries();
        int start = previousEntry == null ? 0 : entries.lastIndexOf(previousEntry) + 1;
        for (StatusEntry entry : entries.subList(start, entries.size())) {
            if (entry.getException() instanceof CancelException cancelException) {
                return cancelException;
            }
        }
        return null;
    }
}
