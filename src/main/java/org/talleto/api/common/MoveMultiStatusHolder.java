package org.talleto.api.common;

import lombok.Getter;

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
}
