/*
 * Declares the single entry point through which storage code runs every storage interceptor hook.
 * Each method mirrors the adapter hook of the same name, and the implementation calls it on every
 * interceptor, so a caller learns of a refusal from the status holder or, for the two checks, from
 * the returned result.
 */
package org.talleto.repo.interceptor;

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
 * All storage interceptors (the {@link org.talleto.repo.interceptor.storage.StorageInterceptorAdapter}
 * beans) as one: each call is passed on to every interceptor in order.
 */
public interface StorageInterceptors {

    /**
     * @return REJECT when any interceptor rejects the copy or move, ALLOW otherwise
     */
    CopyMoveCheckResult checkCopyMove(VfsItem<? extends ItemInfo> sourceItem, RepoPath targetRepoPath,
            MutableStatusHolder status);

    /**
     * Returns nothing; a refusal shows only as an error that an interceptor adds to the status,
     * which the caller must check before removing the repository.
     */
    void assertDeleteRepoAllowed(String repoKey, MutableStatusHolder status);

    void afterRepositoryContentDelete(String repoKey, MutableStatusHolder statusHolder);

    // ---- the hooks of every storage operation, passed on in the same way

    void beforeCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder);

    /**
     * The same ctx instance reaches every interceptor, so a change one interceptor makes to it is
     * seen by those after it.
     */
    void afterCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, InterceptorCreateContext ctx);

    /**
     * As with assertDeleteRepoAllowed, the outcome is in the status holder, not in a return value.
     */
    void assertDeletePathAllowed(RepoPath pathToDelete, MutableStatusHolder statusHolder);

    void beforeDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, DeleteContext ctx);

    void afterDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, DeleteContext ctx);

    void beforeMove(VfsItem<? extends ItemInfo> sourceItem, RepoPath targetRepoPath, MutableStatusHolder statusHolder,
            Properties properties);

    void afterMove(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem,
            MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx);

    void afterCopy(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem,
            MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx);

    void beforeCopyFiles(BulkCopyMoveContext context);

    void beforeMoveFiles(BulkCopyMoveContext context);

    /**
     * Combined as in checkCopyMove: one REJECT from any interceptor makes the result REJECT.
     */
    CopyMoveCheckResult checkDirCopyMove(VfsItem<? extends ItemInfo> sourceItem, RepoPath targetRepoPath,
            MutableStatusHolder status);

    /**
     * The same values array is handed to every interceptor.
     */
    void beforePropertyCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String name,
            String... values);

    void afterPropertyCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String name,
            String... values);

    void beforePropertyDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String name);

    void afterPropertyDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String name);
}
