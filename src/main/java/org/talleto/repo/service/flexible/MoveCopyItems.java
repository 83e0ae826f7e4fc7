/*
 * Holds one step of a move or copy: the source item, the item already at the target path if any,
 * and the mutable item to be written there. Only the source is fixed at construction; the other
 * two may start null and be set later.
 */
package org.talleto.repo.service.flexible;

import org.talleto.fs.ItemInfo;
import org.talleto.fs.MutableItemInfo;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.storage.fs.MutableVfsItem;

public class MoveCopyItems {
    private final VfsItem<ItemInfo> sourceItem;
    /**
     * Null when nothing exists at the target path.
     */
    private VfsItem<ItemInfo> originalTargetItem;
    private MutableVfsItem<MutableItemInfo> targetItem;

    public MoveCopyItems(VfsItem<ItemInfo> sourceItem, VfsItem<ItemInfo> originalTargetItem, MutableVfsItem<MutableItemInfo> targetItem) {
        this.originalTargetItem = originalTargetItem;
        this.sourceItem = sourceItem;
        this.targetItem = targetItem;
    }

    public void setOriginalTargetItem(VfsItem<ItemInfo> originalTargetItem) {
        this.originalTargetItem = originalTargetItem;
    }

    public void setTargetItem(MutableVfsItem<MutableItemInfo> targetItem) {
        this.targetItem = targetItem;
    }

    public VfsItem<ItemInfo> getSourceItem() {
        return sourceItem;
    }

    public VfsItem<ItemInfo> getOriginalTargetItem() {
        return originalTargetItem;
    }

    public MutableVfsItem<MutableItemInfo> getTargetItem() {
        return targetItem;
    }
}
