/*
 * Quartz job that drains the repository traffic stats service on its cron schedule, run as the
 * system user and not restricted to one cluster node. Each run looks up the service and calls
 * flushStats, with any exception logged rather than propagated.
 */
package org.talleto.traffic.stats;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job that flushes accumulated in-memory repository traffic stats to the database.
 * Runs on the configured cron schedule.
 */
@Slf4j
@JobCommand(
        jobName = JobName.REPO_TRAFFIC_STATS_COLLECTION,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        clusterSingleton = false,
        description = "Flushes in-memory repo traffic stats to the database"
)
public class RepoTrafficStatsCollectionJob extends QuartzCommand
{
    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException
    {
        try {
            log.debug("Starting repo traffic stats collection");
            // flushStats swaps out the in-memory map, writes hourly then daily rows, re-queues
            // failed hourly writes, and prunes expired records.
            ContextHelper.get().beanForType(RepoTrafficStatsService.class).flushStats();
            log.debug("Repo traffic stats flushed successfully");
        } catch (Exception e) {
            // Not rethrown, so no JobExecutionException reaches Quartz.
            log.warn("Failed to flush repo traffic stats", e);
        }
    }
}
