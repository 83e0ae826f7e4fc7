/*
 * A Quartz command that removes stale files from the _uploads folders of HuggingFace local
 * repositories by handing the work to the cleanup service. The annotation makes it a singleton
 * that runs as the system user, both on schedule and manually. It also lists import and export
 * jobs with the IMPOSSIBLE stop strategy. The repeating schedule is created by the service when
 * the application context is created.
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
 * Responsible to clean the Hugging Face local repositories {@code _uploads} folders from old files.
 */
@JobCommand(jobName = JobName.HUGGING_FACE_UPLOADS_FOLDER_CLEANUP, singleton = true, schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM, description = "HuggingFace local repositories _uploads cleanup",
        commandsToStop = {
                @StopCommand(command = ImportJob.class, strategy = StopStrategy.IMPOSSIBLE),
                @StopCommand(command = ExportJob.class, strategy = StopStrategy.IMPOSSIBLE)
        })
public class MlModelUploadsFolderCleanupJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {

        // The service is looked up from the application context on every run, because the command
        // has no injected fields.
        ArtifactoryContext artifactoryContext = ContextHelper.get();
        MlModelUploadsFolderCleanupServiceImpl mlModelUploadsFolderCleanupService =
                artifactoryContext.beanForType(MlModelUploadsFolderCleanupServiceImpl.class);

        // Querying, deleting and timing all happen inside clean().
        mlModelUploadsFolderCleanupService.clean();
    }

}
