package org.talleto.request.audit;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Feature Flag: Cron task that periodically flushes the HTTP header names collected by
 * {@link HttpHeadersAuditService}. When the feature flag is {@code false}, the service never starts it.
 */
@Slf4j
@JobCommand(
        jobName = JobName.HTTP_HEADERS_AUDIT,
        manualUser = TaskUser.SYSTEM,
        schedulerUser = TaskUser.SYSTEM,
        clusterSingleton = false,
        description = "Logs distinct HTTP header names observed by Artifactory"
)
public class HttpHeadersAuditJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        // Any failure is logged and swallowed, so a failed flush does not fail the job run. The
        // next cron firing tries again.
        try {
            ContextHelper.get().beanForType(HttpHeadersAuditService.class).flush();
        } catch (Exception e) {
            log.warn("Failed to flush HTTP headers audit", e);
        }
    }
}
