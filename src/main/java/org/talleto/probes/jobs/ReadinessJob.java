package org.talleto.probes.jobs;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.probes.ProbesService;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * This job triggers the check that Artifactory is ready to accept new external requests.
 */
@Slf4j
@JobCommand(
        jobName = JobName.READINESS,
        description = "Artifactory readiness check job",
        singleton = true,
        clusterSingleton = false,
        allowedAffinity = false, // no need in fixed ArtifactoryServer since it will run on all
        schedulerUser = TaskUser.SYSTEM
)
public class ReadinessJob extends QuartzCommand {
    /**
     * Each node runs this job and looks up ProbesService afresh on every execution. The job keeps
     * no state and only triggers the check; ProbesService handles the outcome.
     */
    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        log.debug("Readiness job has started");
        ContextHelper.get().beanForType(ProbesService.class).triggerReadinessCheck();
        log.debug("Readiness job has finished");
    }
}
