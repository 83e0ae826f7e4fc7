/*
 * Quartz command that fetches the internal folder pruning service from the application context on
 * each run. It then runs the service's doPrune through the low-priority query rate limiter, under
 * the system user for both scheduled and manual runs.
 */
package org.talleto.repo.cleanup;

import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.throtlling.qrl.enums.QueryRateLimiterType;
import org.talleto.throttling.qrl.service.QueryRateLimiterServiceImpl;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@JobCommand(
        singleton = true,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        description = "Empty Folders Pruning Job",
        allowedAffinity = false,
        clusterSingleton = false,
        jobName = JobName.FOLDER_PRUNING
)
public class FolderPruningJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        InternalFolderPruningService integrationCleaner = ContextHelper.get().beanForType(InternalFolderPruningService.class);
        // doPrune is passed as a method reference, so the whole pruning pass runs inside the
        // limiter of this type.
        QueryRateLimiterServiceImpl.withQueryRateLimiter(QueryRateLimiterType.LOW_PRIORITY, integrationCleaner::doPrune);
    }
}
