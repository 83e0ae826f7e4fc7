package org.talleto.storage.fs.lock;

/**
 * The locks on stored items (files or folders), one per repository path.
 */
public interface FsItemsVault {
}
