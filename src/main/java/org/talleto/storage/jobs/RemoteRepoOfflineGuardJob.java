/*
 * Asks the RemoteRepoOfflineGuardService bean to evaluate whether the remote repository offline
 * guard should act; the decision and any action live in that service.
 */
package org.talleto.storage.jobs;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.service.RemoteRepoOfflineGuardService;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Scheduled job that evaluates whether the Remote Repository Offline Guard should take any action.
 */
@Slf4j
@JobCommand(
        jobName = JobName.REMOTE_REPO_OFFLINE_GUARD,
        description = "Remote Repo Offline Guard",
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        allowedAffinity = false
)
public class RemoteRepoOfflineGuardJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        try {
            RemoteRepoOfflineGuardService service = ContextHelper.get().beanForType(RemoteRepoOfflineGuardService.class);
            // Called once per trigger with no arguments; all the state the evaluation needs comes
            // from the service itself.
            service.evaluate();
        } catch (Exception e) {
            // Wrapping in JobExecutionException hands every failure, including a missing bean, to
            // Quartz rather than hiding it.
            throw new JobExecutionException(e);
        }
    }
}
