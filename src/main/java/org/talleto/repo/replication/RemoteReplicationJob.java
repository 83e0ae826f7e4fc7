package org.talleto.repo.replication;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.talleto.repo.cleanup.ArtifactCleanupJob;
import org.talleto.repo.service.ImportJob;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.StopCommand;
import org.talleto.schedule.StopStrategy;
import org.talleto.schedule.TaskUser;

/**
 * Replicates a remote repository (task attribute "repoKey") from its upstream. This variant may
 * not run beside the artifact cleanup job.
 */
@JobCommand(
        manualUser = TaskUser.CURRENT,
        schedulerUser = TaskUser.SYSTEM,
        jobName = JobName.REMOTE_REPLICATION,
        keyAttributes = {"repoKey"},
        commandsToStop = {
                @StopCommand(command = ImportJob.class, strategy = StopStrategy.IMPOSSIBLE),
                @StopCommand(command = ArtifactCleanupJob.class, strategy = StopStrategy.IMPOSSIBLE)
        })
public class RemoteReplicationJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        throw new UnsupportedOperationException("Remote repository replication is not available yet");
    }
}
