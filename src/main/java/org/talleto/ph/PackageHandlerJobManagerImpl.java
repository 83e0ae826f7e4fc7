/*
 * When the application context is created, schedules the Go remote cache cleanup as a cron task,
 * using the expression that GoCacheCleanupJob builds.
 */
package org.talleto.ph;

import org.talleto.ph.jobs.GoCacheCleanupJob;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;

public class PackageHandlerJobManagerImpl implements PackageHandlerJobManager {
    private final TaskService taskService;

    public PackageHandlerJobManagerImpl(TaskService taskService) {
        this.taskService = taskService;
    }

    @Override
    public void onContextCreated() {
        // The last argument is the task's display name.
        Task task = TaskUtils.createCronTask(GoCacheCleanupJob.class, GoCacheCleanupJob.buildQuartzExp(),
                "Go Remote Cache Cleanup Job");
        taskService.startTask(task, false);
    }
}
