/*
 * Scheduled Quartz command that refreshes the master tokens held for remote instances paired with
 * this one. Its annotation makes it a singleton job. It runs as the current user when started by
 * hand and as the system user when scheduled. It lists import and export jobs as commands to stop,
 * with the IMPOSSIBLE strategy.
 */
package org.talleto.servicetrust;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.retention.ArtifactRetentionAddon;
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

/**
 * Refreshes the master tokens of remote instances that are paired with trust with the current Artifactory instance
 */
@JobCommand(
        manualUser = TaskUser.CURRENT,
        schedulerUser = TaskUser.SYSTEM,
        commandsToStop = {
                @StopCommand(command = ImportJob.class, strategy = StopStrategy.IMPOSSIBLE),
                @StopCommand(command = ExportJob.class, strategy = StopStrategy.IMPOSSIBLE)
        },
        singleton = true,
        jobName = JobName.REMOTE_REFRESH_MASTER_TOKEN,
        description = "Refresh a master token from a remote instance if local and remote instances are paired with " +
                "trust"
)
@Slf4j
public class RemoteMasterTokenRefreshJob extends QuartzCommand {
    @Override
    protected void onExecute(JobExecutionContext callbackContext) {
        // The addon manager is looked up from the application context on each run. All refresh
        // logic is in the retention addon's refreshMasterToken, so the job keeps no state between
        // runs.
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        ArtifactRetentionAddon retentionAddon = addonsManager.addonByType(ArtifactRetentionAddon.class);
        retentionAddon.refreshMasterToken();
    }
}
