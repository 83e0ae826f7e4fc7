/*
 * Flushes repository statistics through the RepoStatsService bean on each trigger, as a singleton
 * job. No readiness check precedes the flush, and any exception from the lookup or the flush
 * leaves onExecute uncaught.
 */
package org.talleto.storage.jobs;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.storage.fs.service.RepoStatsService;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flush repository statistics
 */
@JobCommand(jobName = JobName.REPO_STATS_FLUSH,
        description = "Repository Statistics Flushing",
        singleton = true,
        allowedAffinity = false,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM)
public class RepoStatsFlushJob extends QuartzCommand {
    /**
     * A plain SLF4J logger, used only for the debug lines that mark the start and end of a run.
     */
    private static final Logger log = LoggerFactory.getLogger(RepoStatsFlushJob.class);

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        log.debug("Repo Stats FlushJob started");
        // The context is fetched on every run, so the bean lookup uses whatever context is current
        // when the trigger fires.
        ArtifactoryContext artifactoryContext = ContextHelper.get();
        RepoStatsService repoStatsService = artifactoryContext.beanForType(RepoStatsService.class);
        // If flush throws, the finished debug line is skipped and the exception propagates to the
        // caller of onExecute.
        repoStatsService.flush();
        log.debug("Repo Stats FlushJob finished");
    }
}
