package org.talleto.repo.cleanup;

import org.quartz.JobExecutionContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.QuartzCommand;

/**
 * Runs the cleanup of unused cached artifacts in remote repository caches. This variant may not
 * run beside remote replication (see {@link org.talleto.repo.ArtifactCleanupJobSelector}).
 */
public class ArtifactCleanupJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) {
        ContextHelper.get().beanForType(InternalArtifactCleanupService.class).clean();
    }
}
