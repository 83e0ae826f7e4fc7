package org.talleto.postgresql.job;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.postgresql.service.PgSchemaService;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job for periodically refreshing PostgreSQL database index size metrics
 * through the PgSchemaService.
 */
@Slf4j
@JobCommand(
    jobName = JobName.PG_INDEX_METRICS,
    description = "Artifactory database indexes metrics collection job",
    clusterSingleton = false,
    allowedAffinity = false,
    schedulerUser = TaskUser.SYSTEM
)
public class PgSchemaMetricsJob extends QuartzCommand {

    /**
     * Executes the job to refresh PostgreSQL index size metrics.
     * 
     * @param jobExecutionContext Quartz job execution context
     * @throws JobExecutionException if job execution fails
     */
    @Override
    protected void onExecute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // clusterSingleton is false, so each node runs this job on its own schedule.
        log.debug("Database indexes metrics collection job has started");

        // The service is resolved from the application context on each run rather than injected.
        PgSchemaService pgSchemaService = ContextHelper.get().beanForType(PgSchemaService.class);
        // A SQLException during refresh is logged by the service, not thrown, so the run still
        // reaches the finished message.
        pgSchemaService.refreshMetrics();

        log.debug("Database indexes metrics collection job has finished");
    }
}
