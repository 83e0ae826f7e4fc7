/*
 * Listener contract for move/copy batches. Both notify hooks default to no-ops, so implementers
 * override only the ones they need, while isInterested has no default and must be written.
 */
package org.talleto.repo.service.flexible.listeners;

import java.util.List;

import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.repo.service.flexible.MoveCopyItemInfo;
import org.talleto.repo.service.flexible.context.MoveCopyContext;

public interface MoveCopyListeners {

    default void notifyAfterMoveCopyFiles(List<MoveCopyItemInfo> filesToHandle, MoveCopyContext context,
                                          MoveMultiStatusHolder status) {
    }

    default void notifyBeforeMoveCopyFiles(List<MoveCopyItemInfo> filesToHandle, MoveCopyContext context,
                                           MoveMultiStatusHolder status) {
    }

    /**
     * Decides per item, with the operation context at hand, whether this listener applies.
     */
    boolean isInterested(MoveCopyItemInfo itemInfo, MoveCopyContext context);
}
