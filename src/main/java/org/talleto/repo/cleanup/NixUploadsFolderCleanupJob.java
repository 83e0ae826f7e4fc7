/*
 * Quartz command that fetches NixUploadsFolderCleanupServiceImpl from the application context and
 * calls its clean method on each run. It has the same structure and stop rules as the HuggingFace
 * uploads job.
 */
package org.talleto.repo.cleanup;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.repo.service.ExportJob;
import org.talleto.repo.service.ImportJob;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.StopCommand;
import org.talleto.schedule.StopStrategy;
import org.talleto.schedule.TaskUser;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Singleton under the system user. Its ImportJob and ExportJob stop rules are applied by the
 * scheduler.
 */
@JobCommand(
        singleton = true,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        description = "Nix local repositories _uploads cleanup",
        jobName = JobName.NIX_UPLOADS_FOLDER_CLEANUP,
        commandsToStop = {
                @StopCommand(command = ImportJob.class, strategy = StopStrategy.IMPOSSIBLE),
                @StopCommand(command = ExportJob.class, strategy = StopStrategy.IMPOSSIBLE)
        }
)
public class NixUploadsFolderCleanupJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        ArtifactoryContext artifactoryContext = ContextHelper.get();
        // The service is looked up by its concrete class on every execution.
        NixUploadsFolderCleanupServiceImpl nixUploadsFolderCleanupService =
                artifactoryContext.beanForType(NixUploadsFolderCleanupServiceImpl.class);
        nixUploadsFolderCleanupService.clean();
    }
}
