package org.talleto.sapi.interceptor;

import org.talleto.common.status.MutableStatusHolder;
import org.talleto.repo.RepoPath;

/**
 * Called once after a whole repository (or folder) was imported, instead of once per item.
 */
public interface StorageAggregationInterceptor {

    /**
     * @param rootRepoPath the imported repository root or folder
     * @param itemsCount   how many items were imported
     */
    void afterRepoImport(RepoPath rootRepoPath, int itemsCount, MutableStatusHolder status);
}
