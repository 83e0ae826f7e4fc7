/*
 * Quartz command that fetches the HuggingFace uploads cleanup service bean from the application
 * context and calls clean on each run. That service's onContextCreated schedules this command as a
 * repeating task. The command keeps no state between runs.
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
 * Runs as a singleton under the system user. Its rules against ImportJob and ExportJob, with
 * StopStrategy.IMPOSSIBLE, are applied by the scheduler, not by this class.
 */
@JobCommand(
        singleton = true,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        description = "HuggingFace local repositories _uploads cleanup",
        jobName = JobName.HUGGING_FACE_UPLOADS_FOLDER_CLEANUP,
        commandsToStop = {
                @StopCommand(command = ImportJob.class, strategy = StopStrategy.IMPOSSIBLE),
                @StopCommand(command = ExportJob.class, strategy = StopStrategy.IMPOSSIBLE)
        }
)
public class HuggingFaceUploadsFolderCleanupJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        ArtifactoryContext artifactoryContext = ContextHelper.get();
        // The bean is looked up by its concrete class on every execution.
        HuggingFaceUploadsFolderCleanupServiceImpl huggingFaceUploadsFolderCleanupService =
                artifactoryContext.beanForType(HuggingFaceUploadsFolderCleanupServiceImpl.class);
        huggingFaceUploadsFolderCleanupService.clean();
    }
}
