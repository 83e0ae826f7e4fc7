/*
 * Runs as a singleton scheduled command that first evicts project binary storage cache entries
 * older than the configured number of days. It then recomputes sizes for all projects on a
 * separate single-thread executor, bounded by a configured timeout in minutes. Both steps use the
 * ProjectBinarySizeService bean taken from the internal context, and neither step runs until that
 * context reports ready. A failed or timed-out calculation is logged rather than rethrown, so the
 * command itself returns normally. buildQuartzExp derives the schedule from a configured base
 * cron.
 */
package org.talleto.storage.jobs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.repo.service.ImportJob;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.StopCommand;
import org.talleto.schedule.StopStrategy;
import org.talleto.schedule.TaskUser;
import org.talleto.spring.InternalArtifactoryContext;
import org.talleto.spring.InternalContextHelper;
import org.talleto.storage.service.ProjectBinarySizeService;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * This job calculates and stores project binary storage for all projects.
 *
 * Cleans up cache entries older than the configured eviction period.
 * Configurable timeout (in minutes) to limit execution time for very large datasets.
 */
@Slf4j
@JobCommand(
        singleton = true,
        jobName = JobName.PROJECT_BINARY_STORAGE_CALCULATION,
        description = "Calculate Project Binary Storage Job",
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        commandsToStop = @StopCommand(command = ImportJob.class, strategy = StopStrategy.IMPOSSIBLE)
)
public class CalculateProjectBinaryStorageJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        InternalArtifactoryContext context = InternalContextHelper.get();
        // When the context isn't ready the method returns before any service lookup, so neither
        // cleanup nor calculation happens on that trigger.
        if (!context.isReady()) {
            log.debug("Skipping execution of '{}', server is not ready yet", CalculateProjectBinaryStorageJob.class.getName());
            return;
        }

        ProjectBinarySizeService calculationService = context.beanForType(ProjectBinarySizeService.class);

        // Cleanup old cache entries
        int daysThreshold = ConstantValues.projectBinaryStorageCalculationEvictionDays.getInt();
        // The cutoff is an epoch-millis instant; with a 7-day threshold it is now minus
        // 604,800,000 ms, and that instant is what cleanup receives.
        long cleanupCutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysThreshold);
        // Cleanup runs on the job thread with no timeout and sits outside the try block, so if it
        // throws, the calculation is never submitted.
        int cleanedUp = calculationService.cleanup(cleanupCutoff);
        log.info("Cleaned up {} old project binary storage cache entries older than {} days",
                cleanedUp,
                daysThreshold);

        // Execute calculation with timeout protection
        long timeoutMillis = TimeUnit.MINUTES.toMillis(
                ConstantValues.projectBinaryStorageCalculationTimeoutMinutes.getLong()
        );
        // A fresh executor per run is what lets future.get impose a time limit; the finally block
        // shuts it down on every path.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<Integer> future = executor.submit(calculationService::calculateAllProjectsSizes);

        try {
            // Blocks the job thread for at most timeoutMillis; for example, a configured 30
            // minutes becomes 1,800,000 ms here.
            Integer processed = future.get(timeoutMillis, TimeUnit.MILLISECONDS);
            log.info("Project binary storage calculation completed successfully. Processed {} projects", processed);

        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker thread; the calculation stops only if it reacts
            // to that interruption.
            future.cancel(true); // Attempt to cancel the task
            log.error("Project binary storage calculation timed out after {} minutes. Old values remain in cache",
                    TimeUnit.MILLISECONDS.toMinutes(timeoutMillis));

        } catch (Exception e) {
            // Failures thrown by the calculation arrive wrapped in ExecutionException, and
            // interruption of the waiting thread also lands here; all are logged, not rethrown.
            log.error("Project binary storage calculation failed due to {}: {}. Old values remain in cache.",
                    e.getClass().getSimpleName(), e.getMessage(), e);
        } finally {
            executor.shutdown();
            try {
                // Gives the worker one second to finish after shutdown; after that, shutdownNow
                // interrupts it so the job does not keep waiting.
                if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                // Restores the interrupt flag cleared by awaitTermination so code further up the
                // stack still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Builds Quartz cron expression for this job from the configured base cron with random hour/minute values.
     *
     * @param serviceId the service ID
     * @return quartz cron expression
     */
    @NonNull
    public static String buildQuartzExp(String serviceId) {
        // The base cron, serviceId and a label are passed to the QuartzCommand helper, which
        // decides how the hour and minute are chosen.
        String predefinedExp = ConstantValues.projectBinaryStorageCalculationJobCron.getString();
        return getRandomHourMinuteCron(predefinedExp, serviceId, "Project Binary Storage");
    }
}
