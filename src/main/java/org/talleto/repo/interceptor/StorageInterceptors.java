package org.talleto.repo.interceptor;

import org.talleto.common.status.MutableStatusHolder;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.CopyMoveCheckResult;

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

    void assertDeleteRepoAllowed(String repoKey, MutableStatusHolder status);

    void afterRepositoryContentDelete(String repoKey, MutableStatusHolder statusHolder);
}
