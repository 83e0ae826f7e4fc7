/*
 * Quartz job that looks up RemoteRepoStatsService from the application context on each run and
 * calls flushStats, logging the start and end at debug level.
 */
package org.talleto.remote.stats;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@JobCommand(
        jobName = JobName.REMOTE_REPO_STATS_COLLECTION,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        clusterSingleton = false,
        description = "Flushes in-memory remote repo stats to the database"
)
@Slf4j
public class RemoteRepoStatsCollectionJob extends QuartzCommand {

    @Override
    protected void onExecute(final JobExecutionContext callbackContext) throws JobExecutionException {
        try {
            log.debug("Starting remote repo stats collection");
            ContextHelper.get().beanForType(RemoteRepoStatsService.class).flushStats();
            log.debug("Remote repo stats flushed successfully");
        } catch (Exception e) {
            log.warn("Failed to flush remote repo stats", e);
        }
    }

}
