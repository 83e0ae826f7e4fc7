/*
 * A scheduled Quartz command that runs one system load check each time the scheduler fires it. On
 * every execution it looks up the monitor service from the application context and calls
 * `monitorSystemLoad`. The scheduling interval and registration are set by the service that
 * creates this job.
 */
package org.talleto.system.load.monitor.job;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.system.load.monitor.SystemLoadMonitorService;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job that triggers a system load monitoring run of the {@link SystemLoadMonitorService}.
 */
@Slf4j
@JobCommand(jobName = JobName.SYSTEM_LOAD_MONITOR, description = "Artifactory system load monitor job",
    singleton = true, clusterSingleton = false, allowedAffinity = false, schedulerUser = TaskUser.SYSTEM)
public class SystemLoadMonitorJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        log.debug("Initiating system load monitoring job");
        // The service is fetched on each run because the job instance is created by the scheduler,
        // not by the container.
        SystemLoadMonitorService systemLoadMonitorService =
            ContextHelper.get().beanForType(SystemLoadMonitorService.class);
        systemLoadMonitorService.monitorSystemLoad();
        log.debug("System load monitoring job completed");
    }

}
