/*
 * Hooks storage events (create, delete, copy, move, and property create and delete) and hands each
 * one to the Workers addon, tagged with the matching unified-event constant. Most single-item
 * hooks first ask isContainingRepoLocal whether the item's repository key resolves to a local,
 * federated or cached descriptor. The after-copy and after-move hooks require both source and
 * target to pass. The before-move and bulk before-copy paths apply no such filter. The bulk hooks
 * pair each source item with the target path at the same list position, then reuse beforeMove or
 * the copy helper. The addon is fetched from AddonsManager on each event.
 */
package org.talleto.repo.interceptor;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.worker.WorkersAddon;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static org.talleto.unifiedevent.constants.SupportedUnifiedEvents.AFTER_COPY;
import static org.talleto.unifiedevent.constants.SupportedUnifiedEvents.AFTER_CREATE;
import static org.talleto.unifiedevent.constants.SupportedUnifiedEvents.AFTER_DELETE;
import static org.talleto.unifiedevent.constants.SupportedUnifiedEvents.AFTER_MOVE;
import static org.talleto.unifiedevent.constants.SupportedUnifiedEvents.AFTER_PROPERTY_CREATE;
import static org.talleto.unifiedevent.constants.SupportedUnifiedEvents.AFTER_PROPERTY_DELETE;
import static org.talleto.unifiedevent.constants.SupportedUnifiedEvents.BEFORE_COPY;
import static org.talleto.unifiedevent.constants.SupportedUnifiedEvents.BEFORE_CREATE;
import static org.talleto.unifiedevent.constants.SupportedUnifiedEvents.BEFORE_DELETE;
import static org.talleto.unifiedevent.constants.SupportedUnifiedEvents.BEFORE_MOVE;
import static org.talleto.unifiedevent.constants.SupportedUnifiedEvents.BEFORE_PROPERTY_CREATE;
import static org.talleto.unifiedevent.constants.SupportedUnifiedEvents.BEFORE_PROPERTY_DELETE;

@Slf4j
@Component
public class WorkersInterceptor extends StorageInterceptorAdapter {

    /**
     * Used on every event to fetch the WorkersAddon instance that receives the event.
     */
    @Autowired
    private AddonsManager addonsManager;
    /**
     * Consulted only by isContainingRepoLocal to decide whether an item's repository qualifies.
     */
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private SecurityService securityService;

    /**
     * Fires AFTER_CREATE with the item info only when the item's repo passes the
     * local/federated/cached test; otherwise only a debug line is written.
     */
    @Override
    public void afterCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder,
                            InterceptorCreateContext ctx) {
        ItemInfo itemInfo = fsItem.getInfo();
        if (isContainingRepoLocal(fsItem)) {
            log.debug("Running Workers addon for AfterCreate event on ItemInfo '{}'", itemInfo.getRepoPath());
            addonsManager.addonByType(WorkersAddon.class).run(AFTER_CREATE, itemInfo);
        }
    }

    @Override
    public void beforeCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder) {
        if (isContainingRepoLocal(fsItem)) {
            log.debug("Running Workers addon for BeforeCreate event on ItemInfo '{}'", fsItem.getInfo());
            addonsManager.addonByType(WorkersAddon.class).run(BEFORE_CREATE, fsItem.getInfo());
        }
    }

    /**
     * Runs BEFORE_COPY for every source item with no repository-type check; the source and target
     * lists are read in step.
     */
    @Override
    public void beforeCopyFiles(@NonNull BulkCopyMoveContext context) {
        // Each pass finds the item's position with indexOf, a linear scan of the source list, and
        // uses that index into the target list.
        for (VfsItem<? extends ItemInfo> item : context.getSourceItems()) {
            // Target paths are matched to source items by position
            RepoPath targetRepoPath = context.getTargetRepoPaths().get(context.getSourceItems().indexOf(item));
            // The properties come from the source item, so the addon sees the source's metadata
            // alongside the target path.
            Properties properties = item.getProperties();
            beforeCopyFileHelper(item, targetRepoPath, properties);
        }
    }

    /**
     * Fires AFTER_MOVE only when both source and target belong to qualifying repos; the properties
     * argument is forwarded as given.
     */
    @Override
    public void afterMove(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem,
                          MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
        ItemInfo source = sourceItem.getInfo();
        // Stays null when there is no target item; isContainingRepoLocal then returns false for
        // the target, so the null shows up only in the skip log.
        RepoPath targetPath = null;
        if (targetItem != null) {
            targetPath = targetItem.getInfo().getRepoPath();
        }
        if (isContainingRepoLocal(sourceItem) && isContainingRepoLocal(targetItem)) {
            log.debug("Running Workers addon for AfterMove event for source item '{}' and target item '{}'",
                    source.getRepoPath(), targetPath);
            ItemInfo sourceInfo = sourceItem.getInfo();
            addonsManager.addonByType(WorkersAddon.class).
                    run(AFTER_MOVE, sourceInfo, targetPath, properties);
        } else {
            log.debug("Source '{}' and/or Target '{}' is not of Local, Cache or Federated repo. " +
                    "Not running Workers addon for AfterMove event.", source.getRepoPath(), targetPath);
        }

    }

    /**
     * Unlike most hooks here, this one runs BEFORE_MOVE for any source repository. beforeMoveFiles
     * also sends each bulk item through here.
     */
    @Override
    public void beforeMove(@NonNull VfsItem<? extends ItemInfo> sourceItem, RepoPath targetRepoPath,
                           MutableStatusHolder statusHolder, Properties properties) {

        ItemInfo source = sourceItem.getInfo();
        log.debug("Running workers AddOn for BeforeMove event for source item '{}' and target item '{}'",
                source.getRepoPath(), targetRepoPath);
        addonsManager.addonByType(WorkersAddon.class).
                run(BEFORE_MOVE, source, targetRepoPath, properties);
    }

    /**
     * Hands each source item to beforeMove with its positional target path, the context's status
     * holder and the item's own properties.
     */
    @Override
    public void beforeMoveFiles(@NonNull BulkCopyMoveContext ctx) {
        for (VfsItem<? extends ItemInfo> item : ctx.getSourceItems()) {
            RepoPath targetRepoPath = ctx.getTargetRepoPaths().get(ctx.getSourceItems().indexOf(item));
            MutableStatusHolder statusHolder = ctx.getStatusHolder();
            Properties properties = item.getProperties();
            beforeMove(item, targetRepoPath, statusHolder, properties);
        }
    }


    /**
     * The key and all of its values go to the addon unchanged as varargs; nothing runs for items
     * outside qualifying repos.
     */
    @Override
    public void beforePropertyCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder,
                                     String key, String... values) {
        if (isContainingRepoLocal(fsItem)) {
            log.debug("Running Workers addon for BeforePropertyCreate event on ItemInfo '{}'", fsItem.getInfo());
            addonsManager.addonByType(WorkersAddon.class).
                    run(BEFORE_PROPERTY_CREATE, fsItem.getInfo(), key, values);
        }
    }

    /**
     * The DeleteContext is passed to the addon along with the item info, so the worker sees the
     * context of the delete.
     */
    @Override
    public void beforeDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        if (isContainingRepoLocal(fsItem)) {
            log.debug("Running Workers addon for BeforeDelete event on ItemInfo '{}'", fsItem.getInfo());
            addonsManager.addonByType(WorkersAddon.class).
                    run(BEFORE_DELETE, fsItem.getInfo(), ctx);
        }
    }

    /**
     * Only the property key is forwarded, since no values exist for a deletion.
     */
    @Override
    public void beforePropertyDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String key) {
        if (isContainingRepoLocal(fsItem)) {
            log.debug("Running Workers addon for BeforePropertyDelete event on ItemInfo '{}'", fsItem.getInfo());
            addonsManager.addonByType(WorkersAddon.class).
                    run(BEFORE_PROPERTY_DELETE, fsItem.getInfo(), key);
        }
    }

    /**
     * Mirrors afterMove. Both ends must pass the repo check, and the given properties are
     * forwarded instead of being read from either item.
     */
    @Override
    public void afterCopy(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem,
                          MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
        ItemInfo source = sourceItem.getInfo();
        RepoPath targetPath = null;
        if (targetItem != null) {
            targetPath = targetItem.getInfo().getRepoPath();
        }
        // Example: a copy from a qualifying repo into a repo without a local, federated or cached
        // descriptor fails the second check, so no AFTER_COPY event runs.
        if (isContainingRepoLocal(sourceItem) && isContainingRepoLocal(targetItem)) {
            log.debug("Running Workers addon for AfterCopy event for source item '{}' and target item '{}'",
                    source.getRepoPath(), targetPath);
            addonsManager.addonByType(WorkersAddon.class).
                    run(AFTER_COPY, source, targetPath, properties);
        } else {
            log.debug("Source '{}' and/or Target '{}' should be of type Local/Cache/Federated. " +
                    "Not running Workers addon for AfterCopy event.", source.getRepoPath(), targetPath);
        }

    }

    /**
     * Shared body for the bulk BEFORE_COPY path. Like beforeMove, it applies no repository filter.
     */
    private void beforeCopyFileHelper(@NonNull VfsItem<? extends ItemInfo> sourceItem, RepoPath targetRepoPath,
                                      Properties properties) {
        ItemInfo sourceItemInfo = sourceItem.getInfo();
        log.debug("Running workers AddOn for BeforeCopy event for source item '{}' and target item '{}'",
                sourceItemInfo.getRepoPath(), targetRepoPath);
        addonsManager.addonByType(WorkersAddon.class).
                run(BEFORE_COPY, sourceItemInfo, targetRepoPath, properties);
    }

    /**
     * Sends AFTER_PROPERTY_DELETE with the removed property's name for items in qualifying repos.
     */
    @Override
    public void afterPropertyDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String name) {
        if (isContainingRepoLocal(fsItem)) {
            log.debug("Running Workers addon for AfterPropertyDelete event on ItemInfo '{}'", fsItem.getInfo());
            addonsManager.addonByType(WorkersAddon.class).
                    run(AFTER_PROPERTY_DELETE, fsItem.getInfo(), name);
        }
    }

    /**
     * Sends AFTER_DELETE with the same DeleteContext the before-delete hook receives, again only
     * for qualifying repos.
     */
    @Override
    public void afterDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        if (isContainingRepoLocal(fsItem)) {
            log.debug("Running Workers addon for AfterDelete event on ItemInfo '{}'", fsItem.getInfo());
            addonsManager.addonByType(WorkersAddon.class).
                    run(AFTER_DELETE, fsItem.getInfo(), ctx);
        }
    }

    /**
     * Sends AFTER_PROPERTY_CREATE with the key and values as passed in, for items in qualifying
     * repos.
     */
    @Override
    public void afterPropertyCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder,
                                    String key, String... values) {
        if (isContainingRepoLocal(fsItem)) {
            log.debug("Running Workers addon for AfterPropertyCreate event on ItemInfo '{}'", fsItem.getInfo());
            addonsManager.addonByType(WorkersAddon.class).
                    run(AFTER_PROPERTY_CREATE, fsItem.getInfo(), key, values);
        }
    }


    /**
     * Returns true only for a non-null item whose repo key resolves to a local, federated or
     * cached descriptor. Example: a null item gives false and logs the null message, and an item
     * in a repo with no such descriptor gives false and logs its path.
     */
    private boolean isContainingRepoLocal(VfsItem<? extends ItemInfo> fsItem) {
        // The null test comes first and short-circuits, so a null item never reaches the
        // descriptor lookup.
        boolean isLocal = fsItem != null && repositoryService.localFederatedOrCachedRepoDescriptorByKey(
                fsItem.getRepoKey()) != null;
        // The two debug branches tell apart the two reasons for a false result: a missing item, or
        // a repo of another type.
        if (fsItem == null) {
            log.debug("ItemInfo is null. Not running Workers addon.");
        } else if (!isLocal) {
            log.debug("ItemInfo '{}' is not of Local, Cache or Federated repo. Not running Workers addon.",
                    fsItem.getRepoPath());
        }
        return isLocal;
    }
}
