/*
 * Collects folders that may have become empty and deletes them later, on a job repeating every
 * minute. prune adds a non-root folder of a storing repository to the queue, with the set keeping
 * each path in the queue at most once. doPrune drains the queue and, for each folder, deletes it
 * and then climbs to its parent while each level is empty, stopping below the repository root. The
 * emptiness check and the delete run together inside one storage session per folder.
 */
package org.talleto.repo.cleanup;

import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.common.config.diff.DataDiff;
import org.springframework.stereotype.Service;
import org.talleto.config.CentralConfigKey;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.spring.Reloadable;
import org.talleto.storage.fs.MutableVfsItem;
import org.talleto.storage.fs.service.VfsService;

/**
 * Keeps the folders handed to {@link #prune} in a queue (each once) and, when the folder pruning job
 * runs, deletes those that are empty and then their parents that became empty, up to the repository
 * root (which stays).
 */
@Slf4j
@Service
@Reloadable(beanClass = InternalFolderPruningService.class, initAfter = {TaskService.class, InternalRepositoryService.class},
        listenOn = CentralConfigKey.none)
public class FolderPruningServiceImpl implements InternalFolderPruningService {

    private static final long PRUNING_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(1);

    private final Queue<RepoPath> queue = new ConcurrentLinkedQueue<>();
    // The set shadows the queue so a duplicate is refused in constant time and getQueueSize counts
    // distinct pending folders.
    private final Set<RepoPath> queued = ConcurrentHashMap.newKeySet();
    private final InternalRepositoryService repositoryService;
    private final VfsService vfsService;
    private final TaskService taskService;

    public FolderPruningServiceImpl(InternalRepositoryService repositoryService, VfsService vfsService,
            TaskService taskService) {
        this.repositoryService = repositoryService;
        this.vfsService = vfsService;
        this.taskService = taskService;
    }

    @Override
    public void init() {
        taskService.startTask(TaskUtils.createRepeatingTask(FolderPruningJob.class, PRUNING_INTERVAL_MILLIS,
                PRUNING_INTERVAL_MILLIS), false);
    }

    @Override
    public void destroy() {
        taskService.cancelTasks(FolderPruningJob.class, true);
    }

    @Override
    public void reload(CentralConfigDescriptor oldDescriptor, List<DataDiff<?>> configDiff) {
    }

    @Override
    public void prune(RepoPath repoPath) {
        // queued.add comes last, so a path is marked only when it is really enqueued, and a second
        // prune of a pending path does nothing.
        if (!repoPath.isRoot() && isRepoToBePruned(repoPath.getRepoKey()) && queued.add(repoPath)) {
            queue.add(repoPath);
        }
    }

    /**
     * Folders are pruned in repositories that store items: local, federated, remote caches and the trash.
     */
    @Override
    public boolean isRepoToBePruned(String repoKey) {
        return repositoryService.localFederatedOrCachedRepositoryByKey(repoKey) != null;
    }

    @Override
    public int getQueueSize() {
        return queued.size();
    }

    @Override
    public void doPrune() {
        int pruned = 0;
        RepoPath folder;
        while ((folder = queue.poll()) != null) {
            // The path leaves the set before it is pruned, so a prune arriving during processing
            // queues it again.
            queued.remove(folder);
            try {
                // Example: queued libs/a/b/c, with c empty and b holding only c, deletes c and
                // then b (pruned += 2) and stops at a if a has another child; the root libs is
                // never passed to deleteIfEmpty.
                for (RepoPath path = folder; path != null && !path.isRoot() && deleteIfEmpty(path); path = path.getParent()) {
                    pruned++;
                }
            } catch (RuntimeException e) {
                log.warn("Could not prune folder {}: {}", folder, e.getMessage());
                log.debug("Could not prune folder {}", folder, e);
            }
        }
        log.debug("Folder pruning deleted {} empty folders", pruned);
    }

    /**
     * @return true when the folder was empty and is deleted, under its write lock
     */
    private boolean deleteIfEmpty(RepoPath folder) {
        return vfsService.runInSession(() -> {
            MutableVfsItem<?> item = vfsService.getMutable(folder);
            // A path that is gone, holds a file or still has children is left alone and yields
            // false, which ends the climb in doPrune.
            if (item == null || !item.isFolder() || vfsService.hasChildren(folder)) {
                return false;
            }
            item.delete(new DeleteContext(folder));
            log.trace("Pruned empty folder {}", folder);
            return true;
        });
    }
}
