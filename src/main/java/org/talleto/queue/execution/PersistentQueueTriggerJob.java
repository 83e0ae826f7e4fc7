/*
 * Scheduled job that looks up the QueueTriggeringService bean from the application context and
 * asks it to trigger queues by elapsed time. QueueTriggeringServiceImpl registers it as a
 * repeating task in init and cancels it in destroy.
 */
package org.talleto.queue.execution;

import org.talleto.api.context.ContextHelper;
import org.talleto.event.queue.QueueTriggeringService;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@JobCommand(jobName = JobName.PERSISTENT_QUEUE,
            singleton = true,
            description = "Trigger queues once in a while in case there was a problem or restart and events still left unhandled",
            allowedAffinity = false,
            schedulerUser = TaskUser.SYSTEM,
            manualUser = TaskUser.SYSTEM)
public class PersistentQueueTriggerJob extends QuartzCommand {
    @Override
    protected void onExecute( JobExecutionContext callbackContext ) throws JobExecutionException {
        // Looked up on each execution. Deciding which queues are due happens inside the service,
        // not here.
        QueueTriggeringService queueService = ContextHelper.get().beanForType( QueueTriggeringService.class );
        queueService.triggerQueuesByTime();
    }
}
