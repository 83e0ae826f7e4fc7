/*
 * Quartz job that, on each run, looks up the query rate limiter service from the application
 * context and asks it to collect metrics. Trace logs mark the start and end of each run.
 */
package org.talleto.throttling.qrl.metrics;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.throtlling.qrl.service.QueryRateLimiterService;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job to trigger metric collection at regular intervals.
 */
@JobCommand(
        jobName = JobName.QRL_METRICS,
        description = "Artifactory query rate limiter metrics collection job",
        schedulerUser = TaskUser.SYSTEM,
        singleton = true,
        clusterSingleton = false,
        allowedAffinity = false
)
@Slf4j
public class QueryRateLimiterMetricsJob extends QuartzCommand {
    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        log.trace("Query rate limiter metrics collection job has started");
        // The service is fetched from the context on every execution rather than kept in a field.
        // An unchecked exception from collectMetrics propagates out of onExecute, so the finishing
        // trace line is skipped.
        ContextHelper.get().beanForType(QueryRateLimiterService.class).collectMetrics();
        log.trace("Query rate limiter metrics collection job has finished");
    }
}
