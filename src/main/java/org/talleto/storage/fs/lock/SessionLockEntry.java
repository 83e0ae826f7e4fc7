package org.talleto.storage.fs.lock;

import jakarta.annotation.Nullable;

import org.talleto.storage.fs.MutableVfsItem;

/**
 * The lock a storage session holds on one item, with the item opened for writing under it.
 */
public interface SessionLockEntry {

    /**
     * Writes the pending changes of the locked item.
     */
    void save();

    /**
     * Sets (or clears, with null) the item opened for writing under this lock.
     */
    void setWriteFsItem(@Nullable MutableVfsItem<?> writeFsItem);
}
