/*
 * Implements the storage interceptor facade by fanning each call out over the ordered adapter
 * beans. Void hooks go through each, which runs the hook on every adapter; the two copy and move
 * checks go through check, which also runs every adapter and folds their answers into one. No
 * state is kept between calls beyond the bean provider.
 */
package org.talleto.repo.interceptor;

import java.util.List;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.talleto.common.status.MutableStatusHolder;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.CopyMoveCheckResult;
import org.talleto.sapi.interceptor.context.BulkCopyMoveContext;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;

/**
 * Passes every storage hook on to each {@link StorageInterceptorAdapter} bean, in their order. The beans
 * are looked up on each call, so interceptors that need the repository service can be created after it.
 */
@Slf4j
@Service
public class StorageInterceptorsImpl implements StorageInterceptors {

    private final ObjectProvider<StorageInterceptorAdapter> interceptors;

    public StorageInterceptorsImpl(ObjectProvider<StorageInterceptorAdapter> interceptors) {
        this.interceptors = interceptors;
    }

    private void each(Consumer<StorageInterceptorAdapter> hook) {
        // Collected into a list before any hook runs, so the set of interceptors is fixed for this
        // call; with no adapter beans nothing runs.
        List<StorageInterceptorAdapter> all = interceptors.orderedStream().toList();
        all.forEach(hook);
    }

    private CopyMoveCheckResult check(java.util.function.Function<StorageInterceptorAdapter, CopyMoveCheckResult> hook) {
        // ALLOW is the answer when there are no interceptors or when none of them rejects.
        CopyMoveCheckResult result = CopyMoveCheckResult.ALLOW;
        for (StorageInterceptorAdapter interceptor : interceptors.orderedStream().toList()) {
            // The loop does not stop on REJECT: every interceptor is still asked and still sees
            // the status. For answers ALLOW, REJECT, ALLOW the result is REJECT.
            if (hook.apply(interceptor) == CopyMoveCheckResult.REJECT) {
                // One log line per rejecting interceptor, so two rejections log twice.
                log.debug("Copy or move rejected by {}", interceptor.getClass().getSimpleName());
                result = CopyMoveCheckResult.REJECT;
            }
        }
        return result;
    }

    @Override
    public CopyMoveCheckResult checkCopyMove(VfsItem<? extends ItemInfo> sourceItem, RepoPath targetRepoPath,
            MutableStatusHolder status) {
        // Only REJECT is compared; any other value an interceptor returns counts as ALLOW.
        return check(i -> i.checkCopyMove(sourceItem, targetRepoPath, status));
    }

    @Override
    public CopyMoveCheckResult checkDirCopyMove(VfsItem<? extends ItemInfo> sourceItem, RepoPath targetRepoPath,
            MutableStatusHolder status) {
        // Folded the same way as checkCopyMove, over the directory hook of each interceptor.
        return check(i -> i.checkDirCopyMove(sourceItem, targetRepoPath, status));
    }

    @Override
    public void assertDeleteRepoAllowed(String repoKey, MutableStatusHolder status) {
        // A refusal is left in status for the caller; later interceptors still run even after an
        // earlier one has added an error.
        each(i -> i.assertDeleteRepoAllowed(repoKey, status));
    }

    @Override
    public void afterRepositoryContentDelete(String repoKey, MutableStatusHolder statusHolder) {
        each(i -> i.afterRepositoryContentDelete(repoKey, statusHolder));
    }

    @Override
    public void beforeCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder) {
        // Hooks run in bean order for both before and after hooks; the after hooks are not
        // reversed.
        each(i -> i.beforeCreate(fsItem, statusHolder));
    }

    @Override
    public void afterCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder,
            InterceptorCreateContext ctx) {
        each(i -> i.afterCreate(fsItem, statusHolder, ctx));
    }

    @Override
    public void assertDeletePathAllowed(RepoPath pathToDelete, MutableStatusHolder statusHolder) {
        // As with repository deletion, every interceptor runs and any error stays in statusHolder.
        each(i -> i.assertDeletePathAllowed(pathToDelete, statusHolder));
    }

    @Override
    public void beforeDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        each(i -> i.beforeDelete(fsItem, statusHolder, ctx));
    }

    @Override
    public void afterDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        each(i -> i.afterDelete(fsItem, statusHolder, ctx));
    }

    @Override
    public void beforeMove(VfsItem<? extends ItemInfo> sourceItem, RepoPath targetRepoPath,
            MutableStatusHolder statusHolder, Properties properties) {
        // properties is the same object for every interceptor, so if one changes it the next
        // receives the changed object.
        each(i -> i.beforeMove(sourceItem, targetRepoPath, statusHolder, properties));
    }

    @Override
    public void afterMove(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem,
            MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
        each(i -> i.afterMove(sourceItem, targetItem, statusHolder, properties, ctx));
    }

    @Override
    public void afterCopy(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem,
            MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
        each(i -> i.afterCopy(sourceItem, targetItem, statusHolder, properties, ctx));
    }

    @Override
    public void beforeCopyFiles(BulkCopyMoveContext context) {
        // context is the same instance for all interceptors.
        each(i -> i.beforeCopyFiles(context));
    }

    @Override
    public void beforeMoveFiles(BulkCopyMoveContext context) {
        each(i -> i.beforeMoveFiles(context));
    }

    @Override
    public void beforePropertyCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String name,
            String... values) {
        each(i -> i.beforePropertyCreate(fsItem, statusHolder, name, values));
    }

    @Override
    public void afterPropertyCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String name,
            String... values) {
        each(i -> i.afterPropertyCreate(fsItem, statusHolder, name, values));
    }

    @Override
    public void beforePropertyDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String name) {
        each(i -> i.beforePropertyDelete(fsItem, statusHolder, name));
    }

    @Override
    public void afterPropertyDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String name) {
        // As with the other void hooks, an exception thrown by one interceptor leaves the later
        // ones uncalled.
        each(i -> i.afterPropertyDelete(fsItem, statusHolder, name));
    }
}
