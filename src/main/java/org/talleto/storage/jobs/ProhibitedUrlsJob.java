/*
 * Refreshes the allowed remote URL list by calling fetchAllowedRemoteUrls on the
 * ProhibitedUrlsService bean, with debug lines marking the start and end.
 */
package org.talleto.storage.jobs;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.service.ProhibitedUrlsService;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * This job fetches the allowed remote urls
 *
 */
@Slf4j
@JobCommand(
        jobName = JobName.PROHIBITED_URLS,
        description = "Prohibited Urls Job",
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        allowedAffinity = false
)
public class ProhibitedUrlsJob extends QuartzCommand {
    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        try {
            log.debug("Allowed Remote URLs job started");
            ProhibitedUrlsService service = ContextHelper.get().beanForType(ProhibitedUrlsService.class);
            service.fetchAllowedRemoteUrls();
            log.debug("Allowed Remote URLs job finished");
        } catch(Exception e) {
            // Every failure, including a bean lookup failure, is wrapped in JobExecutionException
            // so it reaches Quartz instead of being swallowed; in that case the finished line is
            // never logged.
            throw new JobExecutionException(e);
        }
    }
}
