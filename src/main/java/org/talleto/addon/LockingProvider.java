package org.talleto.addon;

import org.talleto.storage.fs.lock.FsItemsVault;
import org.jfrog.common.concurrency.ConflictGuard;
import org.jfrog.common.concurrency.ConflictsGuard;

/**
 * Provides the folder and file locking maps and the conflict guards.
 *
 */
public interface LockingProvider {
    /**
     * Folders and files are locked through two separate vaults, chosen by the item kind.
     */
    FsItemsVault getFolderLockingMap();

    FsItemsVault getFileLockingMap();

    ConflictGuard getConflictGuard(String type);

    <T> ConflictsGuard<T> getConflictsGuard(String type);
}
