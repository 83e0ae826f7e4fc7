/*
 * Persists repository configurations by calling persist on the RepositoryPersistingService bean.
 * The command is marked both singleton and clusterSingleton, and no readiness check or exception
 * handling surrounds the call.
 */
package org.talleto.storage.jobs;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.storage.db.fs.service.RepositoryPersistingService;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job to persist repositories configurations
 */
@JobCommand(jobName = JobName.REPO_CONFIG_PERSISTING_SERVICE,
        description = "Repository configurations persisting job",
        singleton = true,
        clusterSingleton = true,
        allowedAffinity = false,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM
)
public class RepositoryConfigPersistingJob extends QuartzCommand {
    /**
     * A plain SLF4J logger, used only for the start and end debug lines.
     */
    private static final Logger log = LoggerFactory.getLogger(RepositoryConfigPersistingJob.class);

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        log.debug("Repository configuration persistence job started");
        // The context is looked up on each run rather than kept in a field, so the bean comes from
        // the context current at trigger time.
        ArtifactoryContext artifactoryContext = ContextHelper.get();
        RepositoryPersistingService repoConfigPersistingService = artifactoryContext.beanForType(RepositoryPersistingService.class);
        // Anything thrown here escapes onExecute uncaught, so the finished debug line is skipped
        // and the failure reaches the QuartzCommand caller.
        repoConfigPersistingService.persist();
        log.debug("Repository configuration persistence job finished");
    }
}
