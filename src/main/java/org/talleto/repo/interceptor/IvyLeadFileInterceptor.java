package org.talleto.repo.interceptor;

import org.talleto.common.status.MutableStatusHolder;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.ItemInfo;
import org.talleto.ivy.IvyNaming;
import org.talleto.md.Properties;
import org.talleto.metadata.service.indexer.MetadataServiceIndexHandler;
import org.talleto.model.RepoConfig;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Intercepts the creation, move and copy of Ivy/SBT descriptor files in an Ivy/SBT repository
 * and initiates async indexing of those files for the purpose of extracting
 * information to be used in the Repositories UI (such as searching by module).
 */
@Component
public class IvyLeadFileInterceptor extends StorageInterceptorAdapter {

    private InternalRepositoryService repositoryService;

    private MetadataServiceIndexHandler metadataServiceIndexHandler;

    @Autowired
    public void setRepositoryService(InternalRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Autowired
    public void setMetadataServiceIndexHandler(MetadataServiceIndexHandler metadataServiceIndexHandler) {
        this.metadataServiceIndexHandler = metadataServiceIndexHandler;
    }

    @Override
    public void afterCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder,
                            InterceptorCreateContext ctx) {
        createPackageEventIfNeeded(fsItem);
    }

    @Override
    public void afterMove(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem,
                          MutableStatusHolder statusHolder, Properties properties,
                          InterceptorMoveCopyContext ctx) {
        createPackageEventIfNeeded(targetItem);
    }

    @Override
    public void afterCopy(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem,
                          MutableStatusHolder statusHolder, Properties properties,
                          InterceptorMoveCopyContext ctx) {
        createPackageEventIfNeeded(targetItem);
    }

    /**
     * Shared by create, move and copy. For move and copy only the target item is indexed; the
     * source side triggers nothing.
     */
    private void createPackageEventIfNeeded(VfsItem<? extends ItemInfo> fsItem) {
        if (!fsItem.isFile()) {
            // skip folder creation
            return;
        }
        RepoConfig realRepoConfig = repositoryService.getRepoConfigByKey(fsItem.getRepoKey());
        // if this is a non-real repo, we shouldn't create an event because
        // no real content will be persisted in this repo
        if (realRepoConfig == null || !realRepoConfig.isReal()) {
            return;
        }

        // package-type detection to skip non-relevant repositories
        RepoType packageType = realRepoConfig.getPackageType();
        // Only Ivy and SBT package types go on, so an Ivy-named file in a repo of any other type
        // is never indexed.
        if (packageType != RepoType.Ivy && packageType != RepoType.SBT) {
            return;
        }

        String name = fsItem.getName();
        // index only Ivy descriptor files, skipping poms
        if (IvyNaming.isIvyFileName(name) && !name.endsWith("pom")) {
            // Indexing is queued and this returns before it runs, so indexing failures never reach
            // the statusHolder of the storage operation.
            metadataServiceIndexHandler.indexPackageAsync(fsItem.getInfo(), fsItem.getProperties());
        }
    }
}
