package org.talleto.devopsagent.requestlog.job;

import java.sql.SQLException;

import lombok.Generated;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.jfrog.storage.DbType;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodic {@code REINDEX INDEX CONCURRENTLY} against the two GIN {@code search_vector} FTS
 * indexes (one per table — {@code request_logs} for inbound traffic and
 * {@code outbound_request_logs} for outbound calls). Runs as a cluster-singleton Quartz task
 * and is skipped on non-PostgreSQL databases.
 *
 * <p>On failure: logs at {@code ERROR} and rethrows as {@link JobExecutionException}.</p>
 */
@JobCommand(
        jobName = JobName.DEVOPS_AGENT_REQUEST_LOG_GIN_REINDEX,
        singleton = true,
        clusterSingleton = true,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        description = "Weekly REINDEX of request_logs and outbound_request_logs GIN FTS indexes (PG only)"
)
public class RequestLogsGinReindexJob extends QuartzCommand {
    @Generated
    private static final Logger log = LoggerFactory.getLogger(RequestLogsGinReindexJob.class);

    private static final String INBOUND_INDEX  = "request_logs_search_vector_idx";
    private static final String OUTBOUND_INDEX = "outbound_rl_search_vector_idx";

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        ArtifactoryContext context = ContextHelper.get();
        if (context == null || !context.isReady()) {
            log.debug("Skipping {}, server is not ready yet", RequestLogsGinReindexJob.class.getSimpleName());
            return;
        }

        ArtifactoryDbProperties dbProperties = context.beanForType(ArtifactoryDbProperties.class);
        if (dbProperties.getDbType() != DbType.POSTGRESQL) {
            log.debug("agentic_api.request_logs.gin_reindex.skipped reason=non_pg dbType={}",
                    dbProperties.getDbType());
            return;
        }

        ArtifactoryJdbcHelper jdbcHelper = context.beanForType(ArtifactoryJdbcHelper.class);
        reindex(jdbcHelper, INBOUND_INDEX);
        reindex(jdbcHelper, OUTBOUND_INDEX);
    }

    private static void reindex(ArtifactoryJdbcHelper jdbcHelper, String indexName) throws JobExecutionException {
        try {
            log.info("agentic_api.request_logs.gin_reindex.start index={}", indexName);
            long startMs = System.currentTimeMillis();
            jdbcHelper.executeUpdate("REINDEX INDEX CONCURRENTLY " + indexName);
            log.info("agentic_api.request_logs.gin_reindex.complete index={} durationMs={}",
                    indexName, System.currentTimeMillis() - startMs);
        } catch (SQLException ex) {
            log.error("agentic_api.request_logs.gin_reindex.failed index={} reason={}",
                    indexName, ex.toString(), ex);
            throw new JobExecutionException(ex);
        }
    }
}
