package org.talleto.sapi.interceptor.context;

import java.util.List;

import org.talleto.common.status.MutableStatusHolder;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.fs.VfsItem;

/**
 * One bulk of a copy or move: the source items and, at the same list positions, their target paths.
 * Hooks report refusals on the shared status holder.
 */
public class BulkCopyMoveContext {

    private final List<VfsItem<? extends ItemInfo>> sourceItems;
    private final List<RepoPath> targetRepoPaths;
    private final MutableStatusHolder statusHolder;

    public BulkCopyMoveContext(List<VfsItem<? extends ItemInfo>> sourceItems, List<RepoPath> targetRepoPaths,
            MutableStatusHolder statusHolder) {
        if (sourceItems.size() != targetRepoPaths.size()) {
            throw new IllegalArgumentException("Every source item needs exactly one target path");
        }
        this.sourceItems = sourceItems;
        this.targetRepoPaths = targetRepoPaths;
        this.statusHolder = statusHolder;
    }

    public List<VfsItem<? extends ItemInfo>> getSourceItems() {
        return sourceItems;
    }

    public List<RepoPath> getTargetRepoPaths() {
        return targetRepoPaths;
    }

    public MutableStatusHolder getStatusHolder() {
        return statusHolder;
    }
}
