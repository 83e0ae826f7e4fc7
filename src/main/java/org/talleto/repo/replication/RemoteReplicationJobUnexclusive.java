/*
 * Runs remote replication through the parent RemoteReplicationJob and differs from it only in its
 * JobCommand metadata. That metadata keys the job on the repoKey attribute and names ImportJob
 * with the IMPOSSIBLE stop strategy. onExecute logs the class name and then passes control through
 * callParent to the inherited onExecute.
 */
package org.talleto.repo.replication;

import com.google.common.annotations.VisibleForTesting;

import lombok.extern.slf4j.Slf4j;

import org.talleto.repo.service.ImportJob;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.StopCommand;
import org.talleto.schedule.StopStrategy;
import org.talleto.schedule.TaskUser;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@JobCommand(
        manualUser = TaskUser.CURRENT,
        schedulerUser = TaskUser.SYSTEM,
        jobName = JobName.REMOTE_REPLICATION,
        keyAttributes = {"repoKey"},
        commandsToStop = @StopCommand(command = ImportJob.class, strategy = StopStrategy.IMPOSSIBLE))
@Slf4j
public class RemoteReplicationJobUnexclusive extends RemoteReplicationJob {
    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        log.debug("Executing job {}", getClass().getSimpleName());
        // Calling the parent through a package-visible method lets a test replace the inherited
        // execution while still covering the logging step.
        callParent(callbackContext);
    }

    @VisibleForTesting
    void callParent(JobExecutionContext callbackContext) throws JobExecutionException {
        super.onExecute(callbackContext);
    }
}
