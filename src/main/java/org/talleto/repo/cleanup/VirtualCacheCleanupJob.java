package org.talleto.repo.cleanup;

import org.quartz.JobExecutionContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.QuartzCommand;

/**
 * Runs the cleanup of expired files in the caches of virtual repositories.
 */
public class VirtualCacheCleanupJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) {
        ContextHelper.get().beanForType(InternalVirtualCacheCleanupService.class).clean();
    }
}
