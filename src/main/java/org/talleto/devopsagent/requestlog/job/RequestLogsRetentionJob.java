package org.talleto.devopsagent.requestlog.job;

import java.sql.SQLException;

import lombok.Generated;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.storage.db.devopsagent.requestlog.dao.OutboundRequestLogDao;
import org.talleto.storage.db.devopsagent.requestlog.dao.RequestLogDao;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classic Quartz {@link QuartzCommand} that prunes {@code request_logs} and
 * {@code outbound_request_logs} rows older than
 * {@link ConstantValues#devopsAgentRequestLogRetentionDays}, deleting in chunks.
 *
 * <p>Scheduled by {@code RequestLogFlushScheduler#onContextCreated()}.</p>
 */
@JobCommand(
        jobName = JobName.DEVOPS_AGENT_REQUEST_LOG_RETENTION,
        singleton = true,
        clusterSingleton = true,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        description = "Daily retention sweep for request_logs and outbound_request_logs"
)
public class RequestLogsRetentionJob extends QuartzCommand {
    @Generated
    private static final Logger log = LoggerFactory.getLogger(RequestLogsRetentionJob.class);

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        ArtifactoryContext context = ContextHelper.get();
        if (context == null || !context.isReady()) {
            log.debug("Skipping {}, server is not ready yet", RequestLogsRetentionJob.class.getSimpleName());
            return;
        }

        RequestLogDao inboundDao = context.beanForType(RequestLogDao.class);
        OutboundRequestLogDao outboundDao = context.beanForType(OutboundRequestLogDao.class);

        long retentionDays = ConstantValues.devopsAgentRequestLogRetentionDays.getLong();
        int batchSize = ConstantValues.devopsAgentRequestLogRetentionDeleteBatchSize.getInt();
        long perBatchSleepMs = ConstantValues.devopsAgentRequestLogRetentionDeleteBatchSleepMs.getLong();

        long cutoffMs = System.currentTimeMillis() - retentionDays * 24L * 60 * 60 * 1000;
        log.info("agentic_api.request_logs.retention.start retentionDays={} cutoffMs={}", retentionDays, cutoffMs);

        try {
            int inboundDeleted = inboundDao.deleteOlderThanChunked(cutoffMs, batchSize, perBatchSleepMs);
            int outboundDeleted = outboundDao.deleteOlderThanChunked(cutoffMs, batchSize, perBatchSleepMs);
            log.info("agentic_api.request_logs.retention.complete inboundDeleted={} outboundDeleted={}",
                    inboundDeleted, outboundDeleted);
        } catch (SQLException ex) {
            log.error("agentic_api.request_logs.retention.failed reason={}", ex.toString(), ex);
            throw new JobExecutionException(ex);
        }
    }
}
