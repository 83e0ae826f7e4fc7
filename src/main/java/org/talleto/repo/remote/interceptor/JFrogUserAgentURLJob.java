/*
 * Runs as a scheduled Quartz command that looks up the JFrogUserAgentService bean from the
 * application context on each execution and asks it to refresh the user agent value it holds.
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

/**
 * A job to fetch the JFrog User Agent URL.
 */
@JobCommand(jobName = JobName.JFROG_USER_AGENT_URL,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        description = "Fetch JFrog User Agent URL")
@Slf4j
public class JFrogUserAgentURLJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        try {
            log.info("Fetching JFrog user agent URL.");
            JFrogUserAgentService jFrogUserAgentService = ContextHelper.get().beanForType(JFrogUserAgentService.class);
            // This call catches its own exceptions and falls back to the default value, so the
            // catch below mostly sees failures from the bean lookup.
            jFrogUserAgentService.fetchJFrogUserAgentURL();
            log.info("Finished fetching JFrog user agent URL.");
        } catch (Exception e) {
            log.error("Failed to fetch JFrog user agent URL.", e);
            // Wrapping the failure in JobExecutionException reports it to Quartz instead of
            // swallowing it.
            throw new JobExecutionException(e);
        }
    }

}
