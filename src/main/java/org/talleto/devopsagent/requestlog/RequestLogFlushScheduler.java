package org.talleto.devopsagent.requestlog;

import lombok.Generated;

import org.talleto.common.ConstantValues;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.devopsagent.requestlog.job.RequestLogFlushJob;
import org.talleto.devopsagent.requestlog.job.RequestLogsGinReindexJob;
import org.talleto.devopsagent.requestlog.job.RequestLogsRetentionJob;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.spring.ContextCreationListener;
import org.talleto.storage.db.devopsagent.requestlog.service.RequestLogService;
import org.jfrog.storage.DbType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registers the periodic batch-flush repeating task and the daily retention sweep task for the
 * {@code /agentic/api} request/response log once the context is created.
 *
 * <p>When the feature is disabled no task is registered.</p>
 *
 * <p>The {@code REINDEX INDEX CONCURRENTLY} task is registered only on PostgreSQL.</p>
 */
@Component
public class RequestLogFlushScheduler implements ContextCreationListener {
    @Generated
    private static final Logger log = LoggerFactory.getLogger(RequestLogFlushScheduler.class);

    // 24h in ms.
    private static final long DAY_MS = 24L * 60 * 60 * 1000L;

    private final TaskService taskService;
    private final RequestLogService requestLogService;
    private final ArtifactoryDbProperties dbProperties;

    public RequestLogFlushScheduler(TaskService taskService,
                                    RequestLogService requestLogService,
                                    ArtifactoryDbProperties dbProperties) {
        this.taskService = taskService;
        this.requestLogService = requestLogService;
        this.dbProperties = dbProperties;
    }

    @Override
    public void onContextCreated() {
        if (!requestLogService.isFeatureEnabled()) {
            log.debug("agentic_api.request_logs.flush_scheduler.skipped reason=feature_disabled");
            return;
        }

        long intervalMs = ConstantValues.devopsAgentRequestLogFlushIntervalMs.getLong();
        Task flushTask = TaskUtils.createRepeatingTask(RequestLogFlushJob.class, intervalMs, intervalMs);
        taskService.startTask(flushTask, false);
        log.info("agentic_api.request_logs.flush_scheduler.started interval_ms={}", intervalMs);

        Task retentionTask = TaskUtils.createRepeatingTask(RequestLogsRetentionJob.class, DAY_MS, DAY_MS);
        taskService.startTask(retentionTask, false);
        log.info("agentic_api.request_logs.retention_scheduler.started interval_ms={}", DAY_MS);

        if (dbProperties.getDbType() == DbType.POSTGRESQL) {
            long reindexIntervalMs = ConstantValues.devopsAgentRequestLogGinReindexIntervalMs.getLong();
            Task reindexTask = TaskUtils.createRepeatingTask(RequestLogsGinReindexJob.class,
                    reindexIntervalMs, reindexIntervalMs);
            taskService.startTask(reindexTask, false);
            log.info("agentic_api.request_logs.gin_reindex_scheduler.started interval_ms={}", reindexIntervalMs);
        }
    }
}
