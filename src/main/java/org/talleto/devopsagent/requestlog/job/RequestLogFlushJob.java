package org.talleto.devopsagent.requestlog.job;

import lombok.Generated;

import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.storage.db.devopsagent.requestlog.service.RequestLogFlushable;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz job that drains the request-log batch writer buffers on a repeating schedule.
 *
 * <p>Discovers all {@link RequestLogFlushable} implementations from the Spring context at execution
 * time.</p>
 *
 * <p>Registered by {@code RequestLogFlushScheduler} on {@code onContextCreated()}.</p>
 */
@JobCommand(
        jobName = JobName.DEVOPS_AGENT_REQUEST_LOG_FLUSH,
        description = "Request Log Batch Flush",
        singleton = true,
        clusterSingleton = false,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM
)
public class RequestLogFlushJob extends QuartzCommand {
    @Generated
    private static final Logger log = LoggerFactory.getLogger(RequestLogFlushJob.class);

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        ContextHelper.get().beansForType(RequestLogFlushable.class).values().forEach(flushable -> {
            try {
                flushable.flush();
            } catch (Exception e) {
                log.warn("agentic_api.request_logs.flush_job_error service={}",
                        flushable.getClass().getSimpleName(), e);
            }
        });
    }
}
