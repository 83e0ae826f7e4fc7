/*
 * Carries out the item-level storage work behind the repository service: deploying and saving
 * files, opening stored content, counting downloads, deleting items and whole repositories, and
 * moving or copying subtrees. Each write runs its mutations inside one vfsService session.
 * Interceptor checks and before hooks run first, and their errors or vetoes, as judged by refused,
 * stop the operation before the session starts. After hooks run once the session has returned.
 * Deletes of local or federated items copy the subtree into the trash repository inside the same
 * session, and moves copy every item before deleting the source.
 */
package org.talleto.repo.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.jfrog.storage.binstore.common.BinaryElementImpl;
import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.security.AuthorizationService;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.common.status.StatusHolder;
import org.talleto.exception.CancelException;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.MutableItemInfo;
import org.talleto.fs.RepoResource;
import org.talleto.md.Properties;
import org.talleto.model.LocalConfig;
import org.talleto.projects.ProjectsService;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.SaveResourceContext;
import org.talleto.repo.StoringRepo;
import org.talleto.repo.db.DbLocalRepo;
import org.talleto.repo.interceptor.StorageInterceptors;
import org.talleto.repo.service.trash.NonTrashableItem;
import org.talleto.repo.service.trash.TrashGCHelperImpl;
import org.talleto.repo.system.SystemRepos;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.resource.FileResource;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.CopyMoveCheckResult;
import org.talleto.sapi.interceptor.context.BulkCopyMoveContext;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;
import org.talleto.storage.binstore.service.ArtifactoryBinaryServiceImpl;
import org.talleto.storage.db.fs.dao.NodesDaoImpl;
import org.talleto.storage.fs.MutableVfsItem;
import org.talleto.storage.fs.item.MutableVfsFileImpl;
import org.talleto.storage.fs.item.MutableVfsItemImpl;
import org.talleto.storage.fs.service.VfsService;
import org.talleto.util.RepoPathUtils;

/**
 * The item operations of the repository service: store, delete (through the trash repository when there is
 * one), move and copy. Each runs in one storage session, with the storage interceptors called before (any
 * error refuses the operation) and after it.
 */
@Slf4j
@Component
class RepoItemOperations {

    private final VfsService vfsService;
    private final NodesDaoImpl nodesDao;
    private final ArtifactoryBinaryServiceImpl binaryService;
    private final StorageInterceptors interceptors;
    /**
     * Optional beans are read through ObjectProvider, and each operation works without them. With
     * none present there is no permission check, no trash GC marking, no trash-skip rule, no
     * separate removal service and no project quota check.
     */
    private final ObjectProvider<AuthorizationService> authorizationService;
    private final ObjectProvider<TrashGCHelperImpl> trashGCHelper;
    private final ObjectProvider<NonTrashableItem> nonTrashableItems;
    private final ObjectProvider<RemoveRepositoryService> removeRepositoryService;
    private final ObjectProvider<ProjectsService> projectsService;
    /**
     * Set after construction through setRepositoryService; the methods that resolve repositories,
     * configs or storing paths dereference it.
     */
    private RepositoryServiceImpl repositoryService;

    RepoItemOperations(VfsService vfsService, NodesDaoImpl nodesDao, ArtifactoryBinaryServiceImpl binaryService,
            StorageInterceptors interceptors, ObjectProvider<AuthorizationService> authorizationService,
            ObjectProvider<TrashGCHelperImpl> trashGCHelper, ObjectProvider<NonTrashableItem> nonTrashableItems,
            ObjectProvider<RemoveRepositoryService> removeRepositoryService, ObjectProvider<ProjectsService> projectsService) {
        this.vfsService = vfsService;
        this.nodesDao = nodesDao;
        this.binaryService = binaryService;
        this.interceptors = interceptors;
        this.authorizationService = authorizationService;
        this.trashGCHelper = trashGCHelper;
        this.nonTrashableItems = nonTrashableItems;
        this.removeRepositoryService = removeRepositoryService;
        this.projectsService = projectsService;
    }

    /**
     * Must be called before deploy, undeploy, removeRepository or moveOrCopy, since they resolve
     * repositories through this service.
     */
    void setRepositoryService(RepositoryServiceImpl repositoryService) {
        this.repositoryService = repositoryService;
    }

    // ---- store

    StatusHolder deploy(RepoPath repoPath, InputStream in) {
        BasicStatusHolder status = new BasicStatusHolder();
        Repo<?, ?> repo = repositoryService.repositoryByKey(repoPath.getRepoKey());
        if (repo instanceof VirtualRepo) {
            // A virtual repository deploys to its default deployment repository under the same
            // path. When it has none, repo becomes null and the request fails below with 404.
            String target = repositoryService.getDefaultDeploymentRepoKey(repo.getKey());
            repoPath = InternalRepoPathFactory.create(String.valueOf(target), repoPath.getPath());
            repo = target == null ? null : repositoryService.repositoryByKey(target);
        }
        // Only non-cache database local repositories take deploys. The checks then run from path
        // shape to blackout, include/exclude patterns and permission, and the first one that fails
        // sets the status code.
        if (!(repo instanceof DbLocalRepo<?, ?> local) || local.isCache()) {
            status.error("No local repository to deploy " + repoPath + " to", HttpStatus.SC_NOT_FOUND, log);
        } else if (repoPath.isRoot() || repoPath.isFolder()) {
            status.error("Cannot deploy a file to the folder path " + repoPath, HttpStatus.SC_BAD_REQUEST, log);
        } else if (local.isBlackedOut()) {
            status.error("Repository '" + repo.getKey() + "' is blacked out", HttpStatus.SC_FORBIDDEN, log);
        } else if (!local.accepts(repoPath)) {
            status.error("The include/exclude patterns of '" + repo.getKey() + "' reject " + repoPath,
                    HttpStatus.SC_FORBIDDEN, log);
        } else if (authorizationService.getIfAvailable() != null && !authorizationService.getObject().canDeploy(repoPath)) {
            status.error("Not allowed to deploy " + repoPath, HttpStatus.SC_FORBIDDEN, log);
        } else {
            try {
                storeFile(repoPath, in, null, null, null);
                status.debug("Deployed " + repoPath, log);
            } catch (RepoRejectException e) {
                status.error(e.getMessage(), e.getErrorCode(), log);
            } catch (IOException | RuntimeException e) {
                status.error("Could not deploy " + repoPath + ": " + e.getMessage(), HttpStatus.SC_INTERNAL_SERVER_ERROR, e, log);
            }
        }
        // Deploy reports every outcome through the returned status and throws nothing to the
        // caller.
        return status;
    }

    /**
     * Stores the stream as the file at the path (replacing what is stored there), with the properties given.
     *
     * @param originalSha1 the sha1 the client declared, null for none
     */
    VfsFile<?> storeFile(RepoPath repoPath, InputStream in, @Nullable Properties properties,
            @Nullable String originalSha1, @Nullable String originalMd5) throws IOException, RepoRejectException {
        // The stream is consumed into the binary store before the session opens; inside the
        // session the binary is only attached to the file node.
        BinaryElement binary = binaryService.addBinary(in);
        MutableVfsFileImpl file = vfsService.runInSession(() -> {
            MutableVfsFileImpl created = vfsService.createOrGetFile(repoPath);
            vfsService.stamp(created.getInfo(), created.isNew());
            created.setBinary(binary, originalSha1, originalMd5);
            if (properties != null) {
                created.getProperties().putAll(properties);
            }
            BasicStatusHolder status = new BasicStatusHolder();
            // The before-create hooks and the project quota check see the file with its content
            // and properties already set. A refusal throws out of the session, so the file is not
            // returned and the after hooks never run.
            interceptors.beforeCreate(created, status);
            projectsService.ifAvailable(projects -> projects.assertProjectStorageQuota(repoPath.getRepoKey(), status, binary.getLength()));
            if (refused(status)) {
                throw new RepoRejectException(status.getStatusMsg(), status.getStatusCode());
            }
            return created;
        });
        // After-create hooks run outside the session with a fresh status, so their errors are not
        // reported to the caller.
        interceptors.afterCreate(file, new BasicStatusHolder(), new InterceptorCreateContext());
        return file;
    }

    RepoResource saveResource(StoringRepo<?, ?> repo, SaveResourceContext context) throws IOException, RepoRejectException {
        // The resource's path is re-rooted under the storing repository's key; only database local
        // repositories check their include/exclude patterns here.
        RepoPath repoPath = InternalRepoPathFactory.create(repo.getKey(), context.getRepoResource().getRepoPath().getPath());
        if (repo instanceof DbLocalRepo<?, ?> local && !local.accepts(repoPath)) {
            throw new RepoRejectException("The include/exclude patterns of '" + repo.getKey() + "' reject " + repoPath);
        }
        VfsFile<?> file = storeFile(repoPath, context.getInputStream(), null, null, null);
        // storeFile always writes a file node, so its info can be cast to FileInfo.
        return new FileResource((FileInfo) file.getInfo());
    }

    /**
     * The stream is opened lazily on first use and handed to later calls as well. Both methods are
     * synchronized, so concurrent first calls share one stream, and close quietly releases only a
     * stream that was opened.
     */
    ResourceStreamHandle handleOf(VfsFile<?> file) {
        return new ResourceStreamHandle() {
            private InputStream in;

            @Override
            public synchronized InputStream getInputStream() {
                if (in == null) {
                    in = file.getStream();
                }
                return in;
            }

            @Override
            public long getSize() {
                // The size comes from the stored file, so asking for it does not open the stream.
                return file.length();
            }

            @Override
            public synchronized void close() {
                IOUtils.closeQuietly(in);
            }
        };
    }

    /**
     * Counts a download of the stored file.
     */
    void downloaded(RepoPath repoPath, boolean fromAnotherServer) {
        // Unknown paths and folders are ignored; only files get a download record with the current
        // user and time.
        ItemInfo info = nodesDao.findItem(repoPath);
        if (info != null && !info.isFolder()) {
            nodesDao.downloaded(info.getId(), vfsService.currentUser(), System.currentTimeMillis(), fromAnotherServer);
        }
    }

    // ---- delete

    BasicStatusHolder undeploy(RepoPath repoPath, boolean pruneEmptyFolders) {
        BasicStatusHolder status = new BasicStatusHolder();
        // A missing item fails with 404 before any hook runs.
        if (nodesDao.findItem(repoPath) == null) {
            status.error("Could not find item " + repoPath, HttpStatus.SC_NOT_FOUND, log);
            return status;
        }
        // The path check and the per-item before-delete hooks run outside the session. The loop
        // stops at the first refusal, so the items after it never see their hook.
        interceptors.assertDeletePathAllowed(repoPath, status);
        DeleteContext ctx = new DeleteContext(repoPath);
        List<VfsItem<?>> items = subtree(repoPath);
        for (VfsItem<?> item : items) {
            if (refused(status)) {
                return status;
            }
            interceptors.beforeDelete(item, status, ctx);
        }
        // A refusal raised by the last item's hook is caught here, after the loop has ended.
        if (refused(status)) {
            return status;
        }
        try {
            vfsService.runInSession(() -> {
                // Trash copies are written in the same session as the delete and before it, while
                // the items still exist.
                if (shouldTrash(repoPath)) {
                    toTrash(items);
                }
                // If the item is already gone when the session runs, nothing is deleted, but the
                // GC marks and after hooks below still run.
                MutableVfsItem<?> item = vfsService.getMutable(repoPath);
                if (item != null) {
                    item.delete(ctx);
                }
                return null;
            });
        } catch (RuntimeException e) {
            status.error("Could not delete " + repoPath + ": " + e.getMessage(), HttpStatus.SC_INTERNAL_SERVER_ERROR, e, log);
            return status;
        }
        // GC marks are set only after the session succeeded; on failure the method has already
        // returned without them.
        markTrashedForGC(items);
        items.forEach(item -> interceptors.afterDelete(item, status, ctx));
        if (pruneEmptyFolders) {
            // Pruning starts at the parent, because the deleted path itself is already gone.
            pruneEmptyFolders(repoPath.getParent());
        }
        return status;
    }

    /**
     * @return the item at the path and everything below it, parents first, with their properties read, as
     * writable items so that the delete hooks can keep their original properties
     */
    private List<VfsItem<?>> subtree(RepoPath repoPath) {
        List<VfsItem<?>> items = new ArrayList<>();
        for (ItemInfo info : vfsService.getSubtree(repoPath)) {
            items.add(vfsService.toDetachedMutable(info));
        }
        return items;
    }

    void deleteWithoutHooks(RepoPath repoPath) {
        // Only the session delete happens here: no interceptors, no trash and no GC marks.
        vfsService.runInSession(() -> {
            MutableVfsItem<?> item = vfsService.getMutable(repoPath);
            if (item != null) {
                item.delete(new DeleteContext(repoPath));
            }
            return null;
        });
    }

    private void pruneEmptyFolders(@Nullable RepoPath folder) {
        // Walks upward, deleting each existing empty folder, and stops at the root or at the first
        // folder that is missing or still has children. For example, deleting a/b/c.jar, where a/b
        // holds nothing else and a also holds x, removes a/b and stops at a.
        while (folder != null && !folder.isRoot() && nodesDao.findItem(folder) != null && !nodesDao.hasChildren(folder)) {
            deleteWithoutHooks(folder);
            folder = folder.getParent();
        }
    }

    /**
     * Deleted items of local repositories go to the trash repository when it exists, unless a
     * {@link NonTrashableItem} rule keeps them out.
     */
    private boolean shouldTrash(RepoPath repoPath) {
        // Items already in the trash are deleted for good. Otherwise both the item's repository
        // and the trash repository must have a local or federated config.
        return !RepoPathUtils.isTrash(repoPath) && repositoryService.localOrFederatedRepoConfigByKey(repoPath.getRepoKey()) != null
                && repositoryService.localOrFederatedRepoConfigByKey(SystemRepos.TRASH_REPO_KEY) != null;
    }

    private void toTrash(List<VfsItem<?>> items) {
        // All items come from one subtree, so the first item's repository config serves the skip
        // rules for every item.
        LocalConfig config = repositoryService.localOrFederatedRepoConfigByKey(items.get(0).getRepoKey());
        // One timestamp is taken for the whole delete, so every item trashed by it carries the
        // same trash time.
        String now = String.valueOf(System.currentTimeMillis());
        for (VfsItem<?> item : items) {
            // Only files can be kept out by a rule; folders are always copied, so the trash keeps
            // the tree shape.
            if (item.isFile() && nonTrashableItems.orderedStream().anyMatch(rule -> rule.skipTrash(config, item.getPath()))) {
                continue;
            }
            Properties trashProperties = new PropertiesImpl();
            trashProperties.put("trash.time", now);
            trashProperties.put("trash.deletedBy", vfsService.currentUser());
            // The trash path nests the source repository key under the trash root: path a/b.jar of
            // repository libs becomes libs/a/b.jar in the trash repository. Times are kept, and an
            // existing trash file is replaced.
            copyInto(item, InternalRepoPathFactory.create(SystemRepos.TRASH_REPO_KEY,
                    item.getRepoKey() + "/" + item.getPath()), trashProperties, true, true);
        }
    }

    private void markTrashedForGC(List<VfsItem<?>> items) {
        TrashGCHelperImpl helper = trashGCHelper.getIfAvailable();
        if (helper != null) {
            // Only files are marked, using their info as captured before the delete.
            items.stream().filter(VfsItem::isFile).forEach(item -> helper.markTrashFileForGC((FileInfo) item.getInfo()));
        }
    }

    void deleteRepositoryContent(String repoKey, BasicStatusHolder status, boolean deleteOnlyContent) {
        try {
            // Emptying the trash repository itself first marks its files for GC, while their infos
            // can still be read.
            if (RepoPathUtils.isTrash(InternalRepoPathFactory.repoRootPath(repoKey))) {
                markTrashedForGC(subtree(InternalRepoPathFactory.repoRootPath(repoKey)));
            }
            // The count of deleted items returned by the session goes into the status; a failure
            // is reported through the status and not thrown.
            int deleted = vfsService.runInSession(() -> vfsService.deleteRepoItems(repoKey, deleteOnlyContent));
            status.status("Deleted " + deleted + " items of repository '" + repoKey + "'", log);
        } catch (RuntimeException e) {
            status.error("Could not delete the content of repository '" + repoKey + "': " + e.getMessage(),
                    HttpStatus.SC_INTERNAL_SERVER_ERROR, e, log);
        }
    }

    BasicStatusHolder removeRepository(String repoKey) {
        // When a removal service bean exists, it handles the whole removal and every step below is
        // skipped.
        RemoveRepositoryService remover = removeRepositoryService.getIfAvailable();
        if (remover != null) {
            return remover.removeRepository(repoKey);
        }
        BasicStatusHolder status = new BasicStatusHolder();
        if (!repositoryService.existsByRepoKey(repoKey)) {
            status.error("Repository '" + repoKey + "' does not exist", HttpStatus.SC_NOT_FOUND, log);
            return status;
        }
        interceptors.assertDeleteRepoAllowed(repoKey, status);
        if (status.isError()) {
            return status;
        }
        // Content is deleted under the storing key, which may differ from the given key. The
        // config is deleted only if neither the content delete nor the after hook reported an
        // error.
        deleteRepositoryContent(repositoryService.storingKey(repoKey), status, false);
        interceptors.afterRepositoryContentDelete(repoKey, status);
        if (!status.isError()) {
            repositoryService.deleteRepoConfig(repoKey);
        }
        return status;
    }

    // ---- move and copy

    /**
     * Moves or copies the item (a folder with its content) to the target path. A file, or any item with
     * unix-style behaviour, given an existing folder as target goes into that folder.
     *
     * @param overwrite whether files stored at the target paths are replaced
     */
    MoveMultiStatusHolder moveOrCopy(boolean move, RepoPath from, RepoPath to, boolean dryRun, boolean failFast,
            boolean unixStyle, @Nullable Properties addProperties, boolean overwrite) {
        // Every outcome of the move or copy is reported through this status, including failures
        // inside the session.
        MoveMultiStatusHolder status = new MoveMultiStatusHolder();
        // The source is resolved to where it is stored, and the target to the repository that
        // stores items for its key, so keys that only point at a cache act on that cache.
        RepoPath sourcePath = repositoryService.storingPath(from);
        VfsItem<?> source = vfsService.getItem(sourcePath);
        StoringRepo<?, ?> targetRepo = repositoryService.storingRepositoryByKey(to.getRepoKey());
        if (source == null) {
            status.error("Could not find item " + from, HttpStatus.SC_NOT_FOUND, log);
            return status;
        }
        if (targetRepo == null) {
            status.error("No repository stores items under '" + to.getRepoKey() + "'", HttpStatus.SC_NOT_FOUND, log);
            return status;
        }
        RepoPath target = InternalRepoPathFactory.create(targetRepo.getKey(), to.getPath());
        VfsItem<?> existing = vfsService.getItem(target);
        // For example, file a/x.jar moved to the existing folder b becomes b/x.jar. A folder a
        // moved to the existing b becomes b/a only with unix style; without it, a's content lands
        // directly in b.
        if (existing != null && existing.isFolder() && (unixStyle || source.isFile())) {
            target = InternalRepoPathFactory.create(target, source.getName());
        }
        String sourceFull = sourcePath.toPath();
        // Refuses a target equal to the source or below it in the same repository, and any target
        // in the same repository when the source is its root. The added slash means a to a/b is
        // refused but a to ab is not.
        if (target.toPath().equals(sourceFull) || (target.getRepoKey().equals(sourcePath.getRepoKey())
                && (sourcePath.isRoot() || target.getPath().startsWith(sourcePath.getPath() + "/")))) {
            status.error("Cannot " + (move ? "move " : "copy ") + from + " to itself or below it", HttpStatus.SC_BAD_REQUEST, log);
            return status;
        }
        Map<VfsItem<?>, RepoPath> targets = new LinkedHashMap<>();
        for (VfsItem<?> item : subtree(sourcePath)) {
            // Each item's path below the source is appended to the target, and the source itself
            // maps to the target. For example, with source a and target b, a/c/d.jar goes to
            // b/c/d.jar.
            String relative = item.getPath().substring(sourcePath.getPath().length());
            targets.put(item, relative.isEmpty() ? target : InternalRepoPathFactory.create(target, relative));
        }
        // A dry run returns after the checks, which include the before-move hooks, so nothing is
        // written.
        if (!checkMoveCopy(move, targets, targetRepo, status, failFast) || dryRun) {
            return status;
        }
        // The delete context is marked as triggered by a move, so the delete hooks can tell this
        // apart from a plain delete.
        DeleteContext deleteContext = new DeleteContext(sourcePath).triggeredByMove();
        if (move) {
            // Before-delete hooks for every source item run only for moves, and any refusal stops
            // before the session starts.
            targets.keySet().forEach(item -> interceptors.beforeDelete(item, status, deleteContext));
            if (refused(status)) {
                return status;
            }
        }
        Map<VfsItem<?>, MutableVfsItemImpl<?>> copied = new LinkedHashMap<>();
        try {
            vfsService.runInSession(() -> {
                targets.forEach((item, path) -> {
                    // Moves keep the source's times and users; copies are stamped anew. A file
                    // skipped because its target exists and overwrite is off gets no entry in
                    // copied, so it gets no after hook and is not counted.
                    MutableVfsItemImpl<?> created = copyInto(item, path, addProperties, move, overwrite);
                    if (created != null) {
                        copied.put(item, created);
                    }
                });
                if (move) {
                    // The source subtree is deleted in the same session, after all copies are
                    // written.
                    vfsService.getMutable(sourcePath).delete(deleteContext);
                }
                return null;
            });
        } catch (RuntimeException e) {
            status.error("Could not " + (move ? "move " : "copy ") + from + ": " + e.getMessage(),
                    HttpStatus.SC_INTERNAL_SERVER_ERROR, e, log);
            return status;
        }
        // After hooks run outside the session in subtree order; a moved item gets both the move
        // hook and the delete hook.
        copied.forEach((item, created) -> {
            if (move) {
                interceptors.afterMove(item, created, status, created.getProperties(), new InterceptorMoveCopyContext());
                interceptors.afterDelete(item, status, deleteContext);
            } else {
                interceptors.afterCopy(item, created, status, created.getProperties(), new InterceptorMoveCopyContext());
            }
        });
        // Only files count as moved artifacts, for copies too; a folder source also records one
        // folder move.
        status.artifactsMoved((int) copied.keySet().stream().filter(VfsItem::isFile).count());
        if (source.isFolder()) {
            status.folderMoved();
        }
        return status;
    }

    /**
     * Runs the copy and move checks and the before hooks; false when an error refuses the operation.
     */
    private boolean checkMoveCopy(boolean move, Map<VfsItem<?>, RepoPath> targets, StoringRepo<?, ?> targetRepo,
            MoveMultiStatusHolder status, boolean failFast) {
        // Files and their targets are collected in matching order for the bulk before-copy hook.
        List<VfsItem<? extends ItemInfo>> files = new ArrayList<>();
        List<RepoPath> fileTargets = new ArrayList<>();
        for (Map.Entry<VfsItem<?>, RepoPath> entry : targets.entrySet()) {
            VfsItem<?> item = entry.getKey();
            RepoPath path = entry.getValue();
            // Patterns are checked only for files going into a database local repository. The
            // error is recorded, and the loop goes on unless failFast is set.
            if (item.isFile() && targetRepo instanceof DbLocalRepo<?, ?> local && !local.accepts(path)) {
                status.error("The include/exclude patterns of '" + targetRepo.getKey() + "' reject " + path,
                        HttpStatus.SC_FORBIDDEN, log);
            }
            CopyMoveCheckResult result = item.isFolder() ? interceptors.checkDirCopyMove(item, path, status)
                    : interceptors.checkCopyMove(item, path, status);
            // A REJECT with no error recorded yet gets a generic 403, so every rejection ends as
            // an error.
            if (result == CopyMoveCheckResult.REJECT && !refused(status)) {
                status.error("A storage interceptor refused to " + (move ? "move " : "copy ") + item.getRepoPath(),
                        HttpStatus.SC_FORBIDDEN, log);
            }
            if (move) {
                interceptors.beforeMove(item, path, status, item.getProperties());
            }
            // Quota is checked only for files moving into another repository; items within one
            // repository are not checked.
            if (item.isFile() && !path.getRepoKey().equals(item.getRepoKey())) {
                projectsService.ifAvailable(projects -> projects.assertProjectStorageQuota(path.getRepoKey(), status,
                        ((FileInfo) item.getInfo()).getSize()));
            }
            if (item.isFile()) {
                files.add(item);
                fileTargets.add(path);
            }
            // Without failFast every item is checked, so the status collects all errors. With
            // failFast the first refusal ends the checks and the bulk copy hook is not called.
            if (failFast && refused(status)) {
                return false;
            }
        }
        // a move ran the per-item before hook above; the bulk form of it would tell each file twice
        if (!move) {
            // The bulk hook receives only the files and their targets, in subtree order.
            interceptors.beforeCopyFiles(new BulkCopyMoveContext(files, fileTargets, status));
        }
        return !refused(status);
    }

    /**
     * True when the status refuses the operation: it holds an error, or a hook vetoed it by a warning that
     * carries a {@link CancelException}, which becomes an error of the veto's code and message.
     */
    private static boolean refused(BasicStatusHolder status) {
        // A veto is turned into an error only once; later calls find isError already true and
        // leave the status alone.
        CancelException cancel = status.getCancelException(null);
        if (cancel != null && !status.isError()) {
            status.error(cancel.getMessage(), cancel.getErrorCode(), cancel, log);
        }
        return status.isError();
    }

    /**
     * Writes a copy of the item (content, times when kept, properties plus the extra ones) at the path.
     *
     * @return the copy, null when a file is stored there and may not be replaced
     */
    @Nullable
    private MutableVfsItemImpl<?> copyInto(VfsItem<?> item, RepoPath path, @Nullable Properties extraProperties,
            boolean keepTimes, boolean overwrite) {
        // Folders are created or reused as they are; for files, an existing target decides whether
        // the copy goes ahead.
        MutableVfsItemImpl<? extends MutableItemInfo> copy;
        if (item.isFolder()) {
            copy = vfsService.createOrGetFolder(path);
        } else {
            MutableVfsFileImpl file = vfsService.createOrGetFile(path);
            // With overwrite off, an existing target file is left untouched, and null tells the
            // caller that no copy was made.
            if (!file.isNew() && !overwrite) {
                return null;
            }
            FileInfo info = (FileInfo) item.getInfo();
            // The copy points at the source's binary by its checksums and size instead of
            // duplicating the content.
            BinaryElement binary = new BinaryElementImpl(info.getSha1(), info.getSha2(), info.getMd5(), info.getSize(), Map.of());
            // The original checksums that were declared for the source carry over to the copy.
            file.setBinary(binary, original(info, ChecksumType.sha1), original(info, ChecksumType.md5));
            copy = file;
        }
        MutableItemInfo info = copy.getInfo();
        if (keepTimes) {
            // Moves and trash copies keep creation and modification data, so the item looks
            // unchanged; plain copies are stamped as new writes.
            info.setCreated(item.getInfo().getCreated());
            info.setCreatedBy(item.getInfo().getCreatedBy());
            info.setLastModified(item.getInfo().getLastModified());
            info.setModifiedBy(item.getInfo().getModifiedBy());
        } else {
            vfsService.stamp(info, copy.isNew());
        }
        // The source's properties are set first and the extra ones are added over them, so an
        // extra key wins over a source key of the same name.
        copy.setProperties(item.getProperties());
        if (extraProperties != null) {
            copy.getProperties().putAll(extraProperties);
        }
        return copy;
    }

    @Nullable
    private static String original(FileInfo info, ChecksumType type) {
        // Gives null when the file holds no checksum info of that type.
        ChecksumInfo checksum = info.getChecksumsInfo().getChecksumInfo(type);
        return checksum == null ? null : checksum.getOriginal();
    }
}
