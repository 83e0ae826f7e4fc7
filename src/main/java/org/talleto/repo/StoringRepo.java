package org.talleto.repo;

import jakarta.annotation.Nullable;

import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.MutableItemInfo;
import org.talleto.md.Properties;
import org.talleto.model.RepoConfig;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.storage.fs.MutableVfsFile;
import org.talleto.storage.fs.MutableVfsItem;

/**
 * A repository whose items live in the storage: local, federated and cache repositories, and the
 * cache of virtual repositories.
 */
public interface StoringRepo<T extends RepoDescriptor, C extends RepoConfig> extends Repo<T, C> {

    /**
     * @return the stored item at the path, read-only; null when nothing is stored there
     */
    @Nullable
    <I extends ItemInfo> VfsItem<I> getImmutableFsItem(RepoPath repoPath);

    /**
     * @return a read-only item built on already loaded item information
     */
    <I extends ItemInfo> VfsItem<I> getImmutableFsItem(ItemInfo itemInfo);

    /**
     * @return the stored file at the path, read-only; null when no file is stored there
     */
    @Nullable
    VfsFile<?> getImmutableFile(RepoPath repoPath);

    /**
     * Opens the stored item at the path for writing in the current storage session.
     *
     * @return the item, null when nothing is stored there
     */
    @Nullable
    MutableVfsItem<?> getMutableFsItem(RepoPath repoPath);

    /**
     * Opens an item for writing in the current storage session, built on the given item and
     * remembering the original information and properties of what it replaces.
     */
    MutableVfsItem<MutableItemInfo> getMutableFsItem(VfsItem<?> item, ItemInfo originalInfo,
            @Nullable Properties originalProperties);

    /**
     * @return the file at the path opened for writing, created (with its parent folders) when
     * absent
     */
    MutableVfsFile createOrGetFile(RepoPath repoPath);

    /**
     * @return true when an item is stored at the path inside this repository
     */
    boolean itemExists(String relPath);
}
