/*
 * Hooks into item create, move, copy and delete events to keep the build store in step with the
 * build JSON files. When the inherited shouldTakeAction accepts a created, moved or copied item
 * and that item is a file, index parses its content as a Build and adds it to the store, keyed by
 * repo key and path, with the file's modifier. A delete drops the entry at that path, and clearing
 * a repository's content drops all of its builds.
 */
package org.talleto.build;

import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.build.api.Build;
import org.jfrog.common.JsonUtils;
import org.springframework.stereotype.Component;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.status.MutableStatusHolder;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.repo.interceptor.AbstractBuildInfoInterceptor;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;
import org.talleto.storage.db.build.service.BuildStoreServiceImpl;

/**
 * Keeps the build tables in step with the build-info JSON files of the build-info repositories: a
 * stored (or moved or copied) file is read as a build and indexed, a deleted one is dropped from the index. A file that is
 * not a readable build is stored but not indexed.
 */
@Slf4j
@Component
public class BuildInfoIndexInterceptor extends AbstractBuildInfoInterceptor {

    private final BuildStoreServiceImpl buildStore;

    public BuildInfoIndexInterceptor(RepositoryService repositoryService, BuildStoreServiceImpl buildStore) {
        super(repositoryService);
        this.buildStore = buildStore;
    }

    @Override
    public void afterCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder,
            InterceptorCreateContext ctx) {
        index(fsItem);
    }

    @Override
    public void afterMove(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem,
            MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
        // Only the target is indexed here.
        index(targetItem);
    }

    @Override
    public void afterCopy(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem,
            MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
        index(targetItem);
    }

    private void index(VfsItem<? extends ItemInfo> fsItem) {
        // Folders are skipped even when shouldTakeAction accepts them, since only a file has
        // content to parse.
        if (!shouldTakeAction(fsItem) || !(fsItem instanceof VfsFile<?> file)) {
            return;
        }
        // The content stream is closed by the try block even when parsing fails.
        try (InputStream json = file.getStream()) {
            Build build = JsonUtils.getInstance().readValue(json, Build.class);
            // The path is stored with the build, so a later delete of the same path finds it.
            buildStore.addBuild(fsItem.getRepoKey(), fsItem.getPath(), build, fsItem.getInfo().getModifiedBy());
            log.debug("Indexed build {} #{} of {}", build.getName(), build.getNumber(), fsItem.getRepoPath());
        } catch (Exception e) {
            log.warn("{} is not indexed as a build: {}", fsItem.getRepoPath(), e.getMessage());
        }
    }

    @Override
    public void afterDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        if (shouldTakeAction(fsItem)) {
            buildStore.deleteBuild(fsItem.getRepoKey(), fsItem.getPath());
        }
    }

    @Override
    public void afterRepositoryContentDelete(String repoKey, MutableStatusHolder statusHolder) {
        // Not filtered by shouldTakeAction: every build of the repository key is dropped.
        buildStore.deleteBuilds(repoKey);
    }
}
