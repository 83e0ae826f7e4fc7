/*
 * Cleans the caches of virtual repositories once an hour: init schedules VirtualCacheCleanupJob,
 * whose run calls clean, and destroy cancels it. clean pairs every virtual repository config with
 * every injected VirtualCacheCleaner, runs the cleaners whose shouldRun accepts the config, and
 * sums the file counts they return into one log line.
 */
package org.talleto.repo.cleanup;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.common.config.diff.DataDiff;
import org.springframework.stereotype.Service;
import org.talleto.api.repo.RepositoryService;
import org.talleto.config.CentralConfigKey;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.spring.Reloadable;

/**
 * Runs each {@link VirtualCacheCleaner} on the virtual repositories it is for, hourly. A failing
 * repository is logged and the others are still cleaned.
 */
@Slf4j
@Service
@Reloadable(beanClass = InternalVirtualCacheCleanupService.class, initAfter = {TaskService.class, InternalRepositoryService.class},
        listenOn = CentralConfigKey.none)
public class VirtualCacheCleanupServiceImpl implements InternalVirtualCacheCleanupService {

    private static final long CLEANUP_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(1);

    private final RepositoryService repositoryService;
    private final List<VirtualCacheCleaner> cleaners;
    private final TaskService taskService;

    public VirtualCacheCleanupServiceImpl(RepositoryService repositoryService, List<VirtualCacheCleaner> cleaners,
            TaskService taskService) {
        this.repositoryService = repositoryService;
        this.cleaners = cleaners;
        this.taskService = taskService;
    }

    @Override
    public void init() {
        taskService.startTask(TaskUtils.createRepeatingTask(VirtualCacheCleanupJob.class, CLEANUP_INTERVAL_MILLIS,
                CLEANUP_INTERVAL_MILLIS), false);
    }

    @Override
    public void destroy() {
        taskService.cancelTasks(VirtualCacheCleanupJob.class, true);
    }

    // Nothing to reload: the interval is fixed and no config is read here.
    @Override
    public void reload(CentralConfigDescriptor oldDescriptor, List<DataDiff<?>> configDiff) {
    }

    @Override
    public void clean() {
        long deleted = 0;
        for (VirtualRepoConfig repoConfig : repositoryService.getVirtualRepoConfigs()) {
            for (VirtualCacheCleaner cleaner : cleaners) {
                if (!cleaner.shouldRun(repoConfig)) {
                    continue;
                }
                // Only runtime exceptions are caught, per cleaner and repository: with repo A
                // returning 5 and repo B throwing, B is logged (message at warn, stack trace at
                // debug) and the logged total is 5.
                try {
                    deleted += cleaner.cleanCache(repoConfig);
                } catch (RuntimeException e) {
                    log.warn("Could not clean the cache of virtual repository {}: {}", repoConfig.getKey(), e.getMessage());
                    log.debug("Could not clean the cache of virtual repository {}", repoConfig.getKey(), e);
                }
            }
        }
        // The total covers all repositories and cleaners of this run, and is 0 when none ran.
        log.info("Virtual repositories cache cleanup deleted {} files", deleted);
    }
}
