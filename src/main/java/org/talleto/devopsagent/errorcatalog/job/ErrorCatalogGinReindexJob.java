/*
 * Each scheduled trigger runs one maintenance statement. The job returns early while the server
 * context is absent or not ready, and again when the configured database type is anything other
 * than PostgreSQL. Otherwise it hands a fixed REINDEX statement to the JDBC helper and logs the
 * elapsed wall-clock time around it. A SQLException is logged and rethrown wrapped in
 * JobExecutionException, so the scheduler sees the run as failed.
 */
package org.talleto.devopsagent.errorcatalog.job;

import java.sql.SQLException;

import lombok.extern.slf4j.Slf4j;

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

/**
 * Periodic REINDEX of the {@code error_catalog_templates} GIN FTS index.
 * PG only -- no-op on other databases.
 *
 * <p>Uses REINDEX CONCURRENTLY, which rebuilds the index online without an
 * exclusive lock on the table.
 *
 * <p>Single-node (singleton=true, clusterSingleton=true) so only one HA peer runs it
 * per cycle.
 */
@Slf4j
@JobCommand(
        jobName = JobName.DEVOPS_AGENT_ERROR_CATALOG_GIN_REINDEX,
        singleton = true,
        clusterSingleton = true,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        description = "Weekly REINDEX of the error_catalog_templates GIN FTS index (PG only)"
)
public class ErrorCatalogGinReindexJob extends QuartzCommand {

    /**
     * Concatenated directly into the statement text, so it must name the index exactly as it
     * exists in the schema; a missing or renamed index makes the statement fail with a
     * SQLException.
     */
    private static final String INDEX_NAME = "error_catalog_templates_msg_fts_idx";

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        ArtifactoryContext context = ContextHelper.get();
        // A missing or not-yet-ready context ends the run quietly at debug level, so triggers
        // fired during startup are not reported as failures.
        if (context == null || !context.isReady()) {
            log.debug("Skipping {}, server is not ready yet", ErrorCatalogGinReindexJob.class.getSimpleName());
            return;
        }

        ArtifactoryDbProperties dbProperties = context.beanForType(ArtifactoryDbProperties.class);
        if (dbProperties.getDbType() != DbType.POSTGRESQL) {
            log.debug("Skipping GIN reindex on {}", dbProperties.getDbType());
            return;
        }

        ArtifactoryJdbcHelper jdbcHelper = context.beanForType(ArtifactoryJdbcHelper.class);
        try {
            log.info("Starting REINDEX INDEX CONCURRENTLY {}", INDEX_NAME);
            long startMs = System.currentTimeMillis();
            // The whole rebuild happens in this single call; the surrounding timestamps measure
            // only this statement, e.g. a 1200 ms rebuild logs "in 1200 ms".
            jdbcHelper.executeUpdate("REINDEX INDEX CONCURRENTLY " + INDEX_NAME);
            log.info("Finished REINDEX INDEX CONCURRENTLY {} in {} ms",
                    INDEX_NAME, System.currentTimeMillis() - startMs);
        } catch (SQLException ex) {
            log.error("REINDEX of {} failed", INDEX_NAME, ex);
            // Only SQLException is caught here; a RuntimeException from the helper propagates
            // unwrapped and is not logged by this method.
            throw new JobExecutionException(ex);
        }
    }
}
