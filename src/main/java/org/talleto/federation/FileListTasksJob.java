/*
 * Scheduled job that, on each run, looks up the FileListTaskService bean and has it activate its
 * pending file-list tasks.
 */
package org.talleto.federation;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@JobCommand(jobName = JobName.FEDERATE_FILE_LIST_TASKS_JOB, description = "File list tasks job",
        clusterSingleton = false,
        allowedAffinity = false,
        schedulerUser = TaskUser.SYSTEM)
@Slf4j
public class FileListTasksJob extends QuartzCommand {
    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        log.trace("Job {} started", JobName.FEDERATE_FILE_LIST_TASKS_JOB);
        // The service is fetched from the application context on every execution rather than
        // injected, so the job class holds no state between runs.
        FileListTaskService fileListTaskService = ContextHelper.get().beanForType(FileListTaskService.class);
        // All real work is delegated; this job only triggers it and logs the start at trace level.
        fileListTaskService.activateTasks();
    }
}
