/*
 * When the application context becomes ready, schedules NativeDbLocksActivationJob as a repeating
 * task, but only if three checks pass in order: the activation-job setting is enabled, the
 * instance runs on AOL, and the local native-locks status is READY_NOT_IN_USE. Duplicates are
 * guarded twice. An existing active task of the job's type skips scheduling, and a
 * SingletonTaskAlreadyScheduledException from startTask is only logged at debug level.
 */
package org.talleto.lock.job;

import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.lock.NativeDbLocksMechanismStatus;
import org.talleto.lock.service.NativeDbLocksActivationService;
import org.talleto.schedule.SingletonTaskAlreadyScheduledException;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.spring.ContextReadinessListener;
import org.talleto.util.AolUtils;
import org.springframework.stereotype.Service;

/**
 * Schedules the {@link NativeDbLocksActivationJob} on Cloud hosted by AOL only.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class NativeDbLocksActivationJobScheduler implements ContextReadinessListener {

    private final NativeDbLocksActivationService statusService;
    private final TaskService taskService;

    @Override
    public void onContextReady() {
        if (!ConstantValues.dbLockNativeActivationJobEnabled.getBoolean()) {
            log.debug("Native DB locks auto-activation job is disabled");
            return;
        }

        if (!AolUtils.isAol()) {
            log.debug("Skipping native DB locks auto-activation scheduling on self-hosted");
            return;
        }

        // Check if the node is eligible for activation
        if (statusService.resolveLocalStatus() != NativeDbLocksMechanismStatus.READY_NOT_IN_USE) {
            // Any status other than READY_NOT_IN_USE returns without scheduling, so such a node
            // never starts the polling job.
            return;
        }

        // Schedule job only if eligible
        scheduleActivationJobIfNeeded();
    }

    /**
     * Schedules the native DB locks activation job on this node with the configured initial delay and interval,
     * unless it is already scheduled. The job is a singleton.
     */
    private void scheduleActivationJobIfNeeded() {
        // The predicate matches tasks by their job class, so any active NativeDbLocksActivationJob
        // task counts, whatever its interval or delay.
        if (taskService.hasActiveTasks(task -> NativeDbLocksActivationJob.class.equals(task.getType()))) {
            log.info("Native DB locks activation job is already scheduled");
            return;
        }

        try {
            // Both settings are read in seconds and converted to milliseconds for
            // createRepeatingTask. For example, an interval of 300 becomes 300000 ms.
            long intervalMillis = TimeUnit.SECONDS.toMillis(ConstantValues.dbLockNativeActivationJobIntervalSec.getLong());
            long initialDelayMillis = TimeUnit.SECONDS.toMillis(ConstantValues.dbLockNativeActivationJobInitialDelaySec.getLong());

            Task activationJob = TaskUtils.createRepeatingTask(
                    NativeDbLocksActivationJob.class,
                    intervalMillis,
                    initialDelayMillis
            );

            taskService.startTask(activationJob, false);
            // The log reads the settings again instead of reusing the converted values, so it
            // reports seconds as configured.
            log.info("Scheduled native DB locks activation job with initial delay of {} seconds and interval of {} seconds",
                    ConstantValues.dbLockNativeActivationJobInitialDelaySec.getLong(),
                    ConstantValues.dbLockNativeActivationJobIntervalSec.getLong());
        } catch (SingletonTaskAlreadyScheduledException e) {
            log.debug("Native DB locks activation job is already scheduled on this node");
        } catch (Exception e) {
            // Any other failure is only logged, and this method does not retry scheduling.
            log.error("Failed to schedule native DB locks activation job", e);
        }
    }
}
