/*
 * After an item is created, records an upload on its repository's statistics if the item is a
 * file. The third argument to update is passed as null.
 */
package org.talleto.storage.service;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.talleto.common.status.MutableStatusHolder;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoStatDto.RepoStatUpdateType;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.storage.fs.service.RepoStatsService;

/**
 * Records the upload time of the repository that a file was stored in.
 */
@Component
@RequiredArgsConstructor
public class RepoStatsStorageInterceptor extends StorageInterceptorAdapter {

    private final RepoStatsService repoStatsService;

    @Override
    public void afterCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder,
            InterceptorCreateContext ctx) {
        // Creating a folder leaves the statistics unchanged.
        if (fsItem.isFile()) {
            repoStatsService.update(fsItem.getRepoKey(), RepoStatUpdateType.UPLOAD, null);
        }
    }
}
