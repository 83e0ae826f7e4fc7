package org.talleto.storage.jobs;

import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.sh.cleanup.job.BinaryStoreTrashCleanupGCJob;
import org.talleto.spring.ContextCreationListener;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.storage.fs.service.ConfigsServiceKey;

/**
 * Schedules the storage jobs when the context is created: the repository statistics flush and the
 * repository configuration persisting every minute, the garbage collection of binaries deleted from the
 * trash every five minutes, the storage size metric and the project binary storage calculation on their
 * cron expressions. The prune and balancing jobs run on demand.
 */
@Component
@RequiredArgsConstructor
public class StorageJobsScheduler implements ContextCreationListener {
    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

    private final TaskService taskService;
    private final ConfigsService configsService;

    @Override
    public void onContextCreated() {
        taskService.startTask(TaskUtils.createRepeatingTask(RepoStatsFlushJob.class, MINUTE, MINUTE), false);
        taskService.startTask(TaskUtils.createRepeatingTask(RepositoryConfigPersistingJob.class, MINUTE, MINUTE), false);
        taskService.startTask(TaskUtils.createRepeatingTask(BinaryStoreTrashCleanupGCJob.class, 5 * MINUTE, 5 * MINUTE), false);
        taskService.startTask(TaskUtils.createCronTask(UpdateStorageMetricJob.class,
                UpdateStorageMetricJob.buildRandomQuartzExp()), false);
        String serviceId = configsService.getConfig(ConfigsServiceKey.ARTIFACTORY_SERVICE_ID);
        taskService.startTask(TaskUtils.createCronTask(CalculateProjectBinaryStorageJob.class,
                CalculateProjectBinaryStorageJob.buildQuartzExp(serviceId)), false);
    }
}
