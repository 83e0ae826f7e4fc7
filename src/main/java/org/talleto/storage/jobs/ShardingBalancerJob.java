/*
 * Triggers balancing of the sharded binary store, as a singleton job, by calling tryToOptimize on
 * the ArtifactoryBinaryService bean.
 */
package org.talleto.storage.jobs;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.sh.acl.ArtifactoryBinaryService;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Triggers sharding balancing of the binary store
 */
@Slf4j
@JobCommand(jobName = JobName.SHARDING_BALANCING,
        singleton = true,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        description = "Balancing Job")
public class ShardingBalancerJob extends QuartzCommand {


    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        try {
            ArtifactoryBinaryService binaryStore = ContextHelper.get().beanForType(ArtifactoryBinaryService.class);
            log.debug("Starting sharding balancing job");
            // Whether any balancing actually happens is decided inside tryToOptimize; this job
            // only invokes it once per trigger.
            binaryStore.tryToOptimize();
        } catch (Exception e) {
            // Failures are wrapped in JobExecutionException and rethrown to Quartz, whereas the
            // prune job only logs them.
            throw new JobExecutionException(e);
        }
    }
}
