package org.talleto.repo.interceptor.storage;

import org.talleto.common.status.MutableStatusHolder;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.CopyMoveCheckResult;
import org.talleto.sapi.interceptor.context.BulkCopyMoveContext;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;

/**
 * Base of the storage interceptors: hooks called around storage operations (create, delete, move,
 * copy, property changes, repository removal). Every hook does nothing here; an interceptor
 * overrides the ones it needs. A "before" hook or check rejects the operation by adding an error
 * to the status holder (or returning {@link CopyMoveCheckResult#REJECT}).
 */
public abstract class StorageInterceptorAdapter {

    public void beforeCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder) {
    }

    public void afterCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder,
            InterceptorCreateContext ctx) {
    }

    public void beforeDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
    }

    public void afterDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
    }

    public void beforeMove(VfsItem<? extends ItemInfo> sourceItem, RepoPath targetRepoPath,
            MutableStatusHolder statusHolder, Properties properties) {
    }

    public void afterMove(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem,
            MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
    }

    public void afterCopy(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem,
            MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
    }

    public void beforePropertyCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder,
            String name, String... values) {
    }

    public void afterPropertyCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder,
            String name, String... values) {
    }

    public void beforePropertyDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String name) {
    }

    public void afterPropertyDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String name) {
    }

    /**
     * Called once before a bulk copy of files.
     */
    public void beforeCopyFiles(BulkCopyMoveContext context) {
    }

    /**
     * Called once before a bulk move of files.
     */
    public void beforeMoveFiles(BulkCopyMoveContext context) {
    }

    public CopyMoveCheckResult checkCopyMove(VfsItem<? extends ItemInfo> sourceItem, RepoPath targetRepoPath,
            MutableStatusHolder status) {
        return CopyMoveCheckResult.ALLOW;
    }

    /**
     * Like {@link #checkCopyMove} for a folder copied or moved as a whole.
     */
    public CopyMoveCheckResult checkDirCopyMove(VfsItem<? extends ItemInfo> sourceItem, RepoPath targetRepoPath,
            MutableStatusHolder status) {
        return CopyMoveCheckResult.ALLOW;
    }

    /**
     * Called before a repository is removed; an error in the status refuses the removal.
     */
    public void assertDeleteRepoAllowed(String repoKey, MutableStatusHolder status) {
    }

    /**
     * Called before a path is deleted; an error in the status refuses the delete.
     */
    public void assertDeletePathAllowed(RepoPath pathToDelete, MutableStatusHolder statusHolder) {
    }

    /**
     * Called after the whole content of a repository was deleted.
     */
    public void afterRepositoryContentDelete(String repoKey, MutableStatusHolder statusHolder) {
    }
}
