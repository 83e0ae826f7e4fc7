/*
 * The job computes one cut-off timestamp from the current clock and the configured retention, then
 * deletes raw occurrence rows before template rows using that same cut-off. The batch size and
 * inter-batch sleep for the raw delete are read from configuration on every run, so changes take
 * effect at the next trigger. Both delete counts are logged on success, and any RuntimeException
 * is logged with its stack trace and rethrown as JobExecutionException. The database type is read
 * and logged but does not change which deletes run.
 */
package org.talleto.devopsagent.errorcatalog.job;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.storage.db.devopsagent.errorcatalog.dao.ErrorCatalogDao;
import org.talleto.storage.db.devopsagent.errorcatalog.dao.ErrorCatalogTemplateDao;
import org.jfrog.common.ClockUtils;
import org.jfrog.storage.DbType;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Drops {@code error_catalog} rows older than {@link org.talleto.common.ConstantValues#errorCatalogRetentionDays},
 * then prunes {@code error_catalog_templates} rows older than the same cut-off.
 *
 * <p>Runs once daily. Single-node -- only one HA peer should clean up.
 */
@Slf4j
@JobCommand(
        jobName = JobName.DEVOPS_AGENT_ERROR_CATALOG_RETENTION,
        singleton = true,
        clusterSingleton = true,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        description = "Daily retention sweep for error_catalog and error_catalog_templates"
)
public class ErrorCatalogRetentionJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        ArtifactoryContext context = ContextHelper.get();
        if (context == null || !context.isReady()) {
            log.debug("Skipping {}, server is not ready yet", ErrorCatalogRetentionJob.class.getSimpleName());
            return;
        }
        ErrorCatalogTemplateDao templatesDao = context.beanForType(ErrorCatalogTemplateDao.class);
        ErrorCatalogDao rawDao = context.beanForType(ErrorCatalogDao.class);
        ArtifactoryDbProperties dbProperties = context.beanForType(ArtifactoryDbProperties.class);
        DbType dbType = dbProperties.getDbType();

        long nowMs = ClockUtils.epochMillis();
        long retentionDays = ConstantValues.errorCatalogRetentionDays.getLong();
        // Days are converted to milliseconds in long arithmetic; e.g. retentionDays=30 subtracts
        // 30 * 86,400,000 = 2,592,000,000 ms from now, a value that would overflow int but fits in
        // long.
        long cutoffMs = nowMs - retentionDays * 24L * 60L * 60L * 1000L;

        log.info("error_catalog retention run starting: dbType={} retentionDays={} cutoffMs={}",
                dbType, retentionDays, cutoffMs);
        try {
            // Raw rows first (chunked DELETE with a sleep between batches), then templates
            // older than the same cut-off.
            int batchSize = ConstantValues.errorCatalogRetentionDeleteBatchSize.getInt();
            long perBatchSleepMs = ConstantValues.errorCatalogRetentionDeleteBatchSleepMs.getLong();
            // Raw rows, which store template ids, are cleared before the templates using the same
            // cut-off, in chunks of batchSize with perBatchSleepMs between them.
            int rawDeleted = rawDao.deleteOlderThanChunked(cutoffMs, batchSize, perBatchSleepMs);
            int templatesDeleted = templatesDao.deleteOlderThan(cutoffMs);
            log.info("error_catalog retention run complete: rawDeleted={} templatesDeleted={}",
                    rawDeleted, templatesDeleted);
        } catch (RuntimeException ex) {
            log.error("error_catalog retention run failed: {}", ex.toString(), ex);
            // Wrapping marks the run as failed to the scheduler; if the raw delete throws, the
            // template delete is not attempted in this run.
            throw new JobExecutionException(ex);
        }
    }
}
