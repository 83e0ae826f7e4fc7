/*
 * Runs the binary store prune routine as a singleton job, using the PruneRequestModel stored under
 * the PRUNE_REQUEST_MODEL attribute of the active task.
 */
package org.talleto.storage.jobs;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.sh.acl.ArtifactoryBinaryService;
import org.jfrog.storage.common.prune.PruneRequestModel;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * This job runs the binary store prune routine with the request model attached to the active task.
 */
@Slf4j
@JobCommand(
        singleton = true,
        jobName = JobName.PRUNE,
        description = "Prune Job",
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM
)
public class FilestorePrunerJob extends QuartzCommand {


    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        try {
            ArtifactoryBinaryService binaryStore = ContextHelper.get().beanForType(ArtifactoryBinaryService.class);
            // The attribute is cast without a check, so whoever schedules the task must have
            // stored a PruneRequestModel under that key.
            PruneRequestModel pruneRequestModel = (PruneRequestModel) getActiveTask().getAttribute("PRUNE_REQUEST_MODEL");
            binaryStore.prune(pruneRequestModel);
        } catch (Exception e) {
            // Any failure, including a missing bean or a wrong attribute type, is logged and
            // swallowed, so onExecute returns normally.
            log.error("Could not execute Prune routine due to {}", e.getMessage(), e);
        }
    }
}
