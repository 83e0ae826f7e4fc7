/*
 * Turns storage interceptor callbacks into unified events. Each overridden hook passes the
 * affected item to UnifiedEventService, along with a delete context or a target path where one
 * applies. Most hooks first call isContainingRepoLocal. That method asks RepositoryService for a
 * local, federated or cache repository descriptor for the item's repo key, and the event is
 * dropped when the item is null or no descriptor is found. The before-move and before-copy paths
 * send their events without that check. The bulk variants handle one source item at a time through
 * the single-item logic. No state is kept between calls; the class only reads its injected
 * services.
 */
package org.talleto.repo.interceptor;

import java.util.Arrays;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.status.MutableStatusHolder;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.BulkCopyMoveContext;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;
import org.talleto.unifiedevent.UnifiedEventService;
import org.talleto.unifiedevent.constants.SupportedUnifiedEvents;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class UnifiedEventsInterceptor extends StorageInterceptorAdapter {

    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private SecurityService securityService;

    @Autowired
    private UnifiedEventService unifiedEventService;
    
    @Override
    public void afterCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, InterceptorCreateContext ctx) {
        if (isContainingRepoLocal(fsItem)) {
            log.debug("Running Workers addon for AfterCreate event on ItemInfo '{}'", fsItem.getInfo().getRepoPath());
            // The third and fourth arguments of sendStorageEvent are a delete context and a target
            // path; a creation has neither, so both are null.
            unifiedEventService.sendStorageEvent(SupportedUnifiedEvents.AFTER_CREATE, fsItem, null, null);
        }
    }

    @Override
    public void beforeCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder) {
        if (isContainingRepoLocal(fsItem)) {
            log.debug("Running Workers addon for BeforeCreate event on ItemInfo '{}'", fsItem.getInfo());
            unifiedEventService.sendStorageEvent(SupportedUnifiedEvents.BEFORE_CREATE, fsItem, null, null);
        }
    }

    @Override
    public void beforeCopyFiles(@NonNull BulkCopyMoveContext context) {
        for (VfsItem<? extends ItemInfo> item : context.getSourceItems()) {
            // Sources and target paths are paired by list position, so the two lists must line up
            // index by index. Because indexOf returns the first equal element, an item equal to an
            // earlier one gets the earlier one's target path.
            RepoPath targetRepoPath = context.getTargetRepoPaths().get(context.getSourceItems().indexOf(item));
            Properties properties = item.getProperties();
            // Each item raises BEFORE_COPY whatever its repository type, since the helper never
            // calls isContainingRepoLocal.
            beforeCopyFileHelper(item, targetRepoPath, properties);
        }
    }

    @Override
    public void afterMove(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem, MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
        // sourceItem must be non-null, because its info is read before any check and is used by
        // the log lines on both branches.
        ItemInfo source = sourceItem.getInfo();
        // A null target leaves targetPath null for logging only; isContainingRepoLocal then
        // returns false for it, so no event is sent.
        RepoPath targetPath = targetItem != null ? targetItem.getInfo().getRepoPath() : null;
        
        // Both ends must resolve to a local, federated or cache repository; a move between such a
        // repository and any other kind raises nothing.
        if (isContainingRepoLocal(sourceItem) && isContainingRepoLocal(targetItem)) {
            
            log.debug("Running Workers addon for AfterMove event for source item '{}' and target item '{}'", source.getRepoPath(), targetPath);
            // The event is keyed on the source item, and the destination travels only as a path.
            unifiedEventService.sendStorageEvent(SupportedUnifiedEvents.AFTER_MOVE, sourceItem, null, targetPath);
        } else {
            log.debug("Source '{}' and/or Target '{}' is not of Local, Cache or Federated repo. Not running Workers addon for AfterMove event.", source.getRepoPath(), targetPath);
        }
    }

    @Override
    public void beforeMove(@NonNull VfsItem<? extends ItemInfo> sourceItem, RepoPath targetRepoPath, MutableStatusHolder statusHolder, Properties properties) {
        ItemInfo source = sourceItem.getInfo();

        log.debug("Running workers AddOn for BeforeMove event for source item '{}' and target item '{}'", source.getRepoPath(), targetRepoPath);
        // Unlike the other single-item hooks, BEFORE_MOVE is sent for any repository type;
        // beforeMoveFiles calls this method for every item of a bulk move.
        unifiedEventService.sendStorageEvent(SupportedUnifiedEvents.BEFORE_MOVE, sourceItem, null, targetRepoPath);
    }


    @Override
    public void beforeMoveFiles(@NonNull BulkCopyMoveContext ctx) {
        for (VfsItem<? extends ItemInfo> item : ctx.getSourceItems()) {
            // Target paths are matched to sources by list position through indexOf, as in
            // beforeCopyFiles.
            RepoPath targetRepoPath = ctx.getTargetRepoPaths().get(ctx.getSourceItems().indexOf(item));
            // Every item receives the same bulk status holder.
            MutableStatusHolder statusHolder = ctx.getStatusHolder();
            Properties properties = item.getProperties();
            beforeMove(item, targetRepoPath, statusHolder, properties);
        }
    }

    @Override
    public void beforePropertyCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String key, String... values) {
        if (isContainingRepoLocal(fsItem)) {
            log.debug("Dispatching unified event for BeforePropertyCreate on ItemInfo '{}'", fsItem.getInfo());
            // Arrays.asList wraps the varargs array as a fixed-size list; a call with no values
            // gives an empty list.
            unifiedEventService.sendPropertyEvent(SupportedUnifiedEvents.BEFORE_PROPERTY_CREATE,  fsItem, key, Arrays.asList(values));
        }
    }

    @Override
    public void beforeDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        if (isContainingRepoLocal(fsItem)) {
            log.debug("Running Workers addon for BeforeDelete event on ItemInfo '{}'", fsItem.getInfo());
            // The DeleteContext is forwarded, so the event carries the delete details along with
            // the item.
            unifiedEventService.sendStorageEvent(SupportedUnifiedEvents.BEFORE_DELETE, fsItem, ctx, null);
        }
    }

    @Override
    public void beforePropertyDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String key) {
        if (isContainingRepoLocal(fsItem)) {
            log.debug("Dispatching unified event for BeforePropertyDelete on ItemInfo '{}'", fsItem.getInfo());
            // Deletion events carry only the key, and the values list is null.
            unifiedEventService.sendPropertyEvent(SupportedUnifiedEvents.BEFORE_PROPERTY_DELETE, fsItem, key, null);
        }
    }

    @Override
    public void afterCopy(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem, MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
        ItemInfo source = sourceItem.getInfo();
        RepoPath targetPath = null;

        if(targetItem != null) {
            targetPath = targetItem.getInfo().getRepoPath();
        }

        if (isContainingRepoLocal(sourceItem) && isContainingRepoLocal(targetItem)) {
            log.debug("Running Workers addon for AfterCopy event for source item '{}' and target item '{}'", source.getRepoPath(), targetPath);
            unifiedEventService.sendStorageEvent(SupportedUnifiedEvents.AFTER_COPY, sourceItem, null, targetPath);
        } else {
            log.debug("Source '{}' and/or Target '{}' should be of type Local/Cache/Federated. Not running Workers addon for AfterCopy event.", source.getRepoPath(), targetPath);
        }
    }

    /**
     * Sends BEFORE_COPY for one source item with its intended target path, without checking the
     * repository type.
     */
    private void beforeCopyFileHelper(@NonNull VfsItem<? extends ItemInfo> sourceItem, RepoPath targetRepoPath, Properties properties) {
        ItemInfo sourceItemInfo = sourceItem.getInfo();

        log.debug("Running workers AddOn for BeforeCopy event for source item '{}' and target item '{}'", sourceItemInfo.getRepoPath(), targetRepoPath);
        unifiedEventService.sendStorageEvent(SupportedUnifiedEvents.BEFORE_COPY, sourceItem, null, targetRepoPath);
    }

    @Override
    public void afterPropertyDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String name) {
        if (isContainingRepoLocal(fsItem)) {
            log.debug("Dispatching unified event for AfterPropertyDelete event on ItemInfo '{}'", fsItem.getInfo());
            unifiedEventService.sendPropertyEvent(SupportedUnifiedEvents.AFTER_PROPERTY_DELETE, fsItem, name, null);
        }
    }

    @Override
    public void afterDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        if (isContainingRepoLocal(fsItem)) {
            log.debug("Running Workers addon for AfterDelete event on ItemInfo '{}'", fsItem.getInfo());
            unifiedEventService.sendStorageEvent(SupportedUnifiedEvents.AFTER_DELETE, fsItem, ctx, null);
        }
    }

    @Override
    public void afterPropertyCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String key, String... values) {
        if (isContainingRepoLocal(fsItem)) {
            log.debug("Dispatching unified event for AfterPropertyCreate event on ItemInfo '{}'", fsItem.getInfo());
            unifiedEventService.sendPropertyEvent(SupportedUnifiedEvents.AFTER_PROPERTY_CREATE, fsItem, key, Arrays.asList(values));
        }
    }

    private boolean isContainingRepoLocal(VfsItem<? extends ItemInfo> fsItem) {

        // The null test short-circuits the lookup, so a null item yields false instead of an
        // exception. A null descriptor means no local, federated or cache repository has that key.
        boolean isLocal = fsItem != null && repositoryService.localFederatedOrCachedRepoDescriptorByKey(fsItem.getRepoKey()) != null;

        // The reason for skipping is logged separately: a missing item, or a repository of another
        // kind.
        if (fsItem == null) {
            log.debug("ItemInfo is null. Not running Workers addon.");
        } else if (!isLocal){
            log.debug("ItemInfo '{}' is not of Local, Cache or Federated repo. Not running Workers addon.", fsItem.getRepoPath());
        }

        return isLocal;
    }
}
