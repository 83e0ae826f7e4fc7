/*
 * Quartz command that, when triggered, looks up the header audit service bean and flushes its
 * per-repository summaries to the log. It runs as the system user for both scheduled and manual
 * runs and is not limited to a single cluster node.
 */
package org.talleto.repo.remote.interceptor;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@Slf4j
@JobCommand(
        jobName = JobName.REMOTE_REPO_OUTBOUND_HEADERS_AUDIT,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        clusterSingleton = false,
        description = "Logs distinct upstream response header names observed per remote repository")
public class RemoteRepoOutboundHeaderAuditJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        try {
            ContextHelper.get()
                    .beanForType(RemoteRepoOutboundHeaderAuditService.class)
                    .flush();
        } catch (Exception e) {
            // Any failure, including a failed bean lookup, is logged and swallowed, so the job
            // ends normally instead of throwing JobExecutionException to the scheduler.
            log.warn("Failed to run scheduled task {}", JobName.REMOTE_REPO_OUTBOUND_HEADERS_AUDIT.asText(), e);
        }
    }
}
