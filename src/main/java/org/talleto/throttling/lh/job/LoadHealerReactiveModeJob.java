package org.talleto.throttling.lh.job;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.throttling.lh.service.LoadHealerReactiveModeMonitorService;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * This class inherits QuartzCommand and helps in scheduling the job.
 * When job runs it should call the load healer service to check the system load.
 */
@Slf4j
@JobCommand(jobName = JobName.LOAD_HEALER_REACTIVE_MODE_MONITOR, description = "Load healer reactive mode monitor job", singleton = true, clusterSingleton = false, allowedAffinity = false, schedulerUser = TaskUser.SYSTEM)
public class LoadHealerReactiveModeJob extends QuartzCommand {

    /**
     * Asks the load healer reactive mode monitor service to check the system load
     *
     * @param callbackContext The {@link JobExecutionContext}
     * @throws JobExecutionException if job execution fails
     */
    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        log.debug("Initiating system load monitoring job");
        // The service is looked up from the application context on each run. Outside reactive mode
        // the bean found for this type is LoadHealerReactiveModeServiceImplDisable, so the job
        // still runs but reaches that bean instead.
        LoadHealerReactiveModeMonitorService loadHealerReactiveModeMonitorService = ContextHelper.get().beanForType(LoadHealerReactiveModeMonitorService.class);
        loadHealerReactiveModeMonitorService.checkSystemLoad();
        log.debug("System load monitoring job completed");
    }
}
