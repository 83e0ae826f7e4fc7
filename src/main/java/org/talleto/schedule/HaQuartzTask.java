/*
 * Wraps an InternalTask and forwards most calls to it through Lombok delegation. The lifecycle and
 * state queries are overridden so they also consult locks held through MarkerDbLocksService.
 * Cluster-singleton tasks run inside a cluster-exclusive lock on the task lock key, and a held key
 * counts as running for isRunning and canStart. Stop and pause requests from another task take a
 * marker lock whose name ends with that task's ID, and resume releases the markers that requester
 * took. While a run is in progress, blockIfPausedAndShouldBreak waits on pause markers and reports
 * stop markers.
 */
package org.talleto.schedule;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.experimental.Delegate;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.concurrent.LockingException;
import org.talleto.storage.db.locks.service.MarkerDbLocksService;
import org.jfrog.common.concurrency.ConflictGuard;
import org.jfrog.common.concurrency.LockingUtilImpl;
import org.quartz.JobExecutionException;

/**
 * Cluster-aware task wrapper. Prevents a cluster singleton job from running on more than one node at a time and
 * honours stop/pause marker locks held in the DB.
 */
@Slf4j
public class HaQuartzTask implements InternalTask {

    /**
     * Lombok generates forwarding methods to quartzTask for InternalTask methods, except
     * signatures matching ExcludedMethods.
     */
    @Delegate(excludes = ExcludedMethods.class)
    private final InternalTask quartzTask;

    public static final String STOP_MARKER_PREFIX = "stop_marker_";
    public static final String PAUSE_MARKER_PREFIX = "pause_marker_";

    /**
     * For a job named "gc" this is "stop_marker_gc_"; a stop from task "t7" locks
     * "stop_marker_gc_t7".
     */
    private final String stopMarkerLockPrefix;
    private final String pauseMarkerLockPrefix;
    /**
     * A marker named after this task's own ID rather than a requester's.
     */
    private final String taskIdStopMarkerLock;
    private final String taskIdPauseMarkerLock;
    /**
     * Marker names acquired through this instance, kept so resume can release those taken for a
     * given requester.
     */
    private final Set<String> markerLocks;
    private final QuartzConflictsGuard conflictsGuard;

    HaQuartzTask(InternalTask quartzTask, MarkerDbLocksService dbLocksService) {
        this.quartzTask = quartzTask;
        stopMarkerLockPrefix = STOP_MARKER_PREFIX + getMyJobCommand().jobName() + "_";
        pauseMarkerLockPrefix = PAUSE_MARKER_PREFIX + getMyJobCommand().jobName() + "_";
        taskIdStopMarkerLock = STOP_MARKER_PREFIX + getTaskId();
        taskIdPauseMarkerLock = PAUSE_MARKER_PREFIX + getTaskId();
        markerLocks = Sets.newConcurrentHashSet();
        conflictsGuard = new QuartzConflictsGuard(dbLocksService);
    }

    @Override
    public void pause(boolean wait, String pausingTaskId) {
        // The wrapped task pauses locally first. The marker then lets other instances of this job
        // see the pause through the DB.
        pause(wait);
        // Without a requester ID, only the local pause happens and no marker is recorded.
        if (pausingTaskId != null) {
            acquireMarkerLock(pauseMarkerLockPrefix + pausingTaskId);
        }
    }

    @Override
    public void stop(boolean wait, String stoppingTaskId) {
        stop(wait);
        if (stoppingTaskId != null) {
            acquireMarkerLock(stopMarkerLockPrefix + stoppingTaskId);
        }
    }

    @Override
    public void start(InternalQuartzCommand command) throws JobExecutionException {
        log.debug("Executing task: {} with task ID: {}.", getTaskName(), getTaskId());
        // Non-singleton tasks run directly, with no cluster lock.
        if (isClusterSingleton()) {
            doExecuteInLock(command);
        } else {
            quartzTask.start(command);
        }
    }

    @Override
    public boolean resume(String stoppingTaskId) {
        // This selects markers whose name contains the requester ID. The locks are released before
        // their names are dropped from the set.
        if (stoppingTaskId != null && !markerLocks.isEmpty()) {
            log.debug("Removing stop/pause marker locks acquired by task ID: {}", stoppingTaskId);
            Set<String> markerLocksByStoppingTask = markerLocks.stream()
                    .filter(markerLock -> markerLock.contains(stoppingTaskId))
                    .collect(Collectors.toUnmodifiableSet());
            markerLocksByStoppingTask.forEach(conflictsGuard::unlock);
            markerLocks.removeAll(markerLocksByStoppingTask);
        }
        // Markers first: a run resumed while its marker is still held would wait out a whole pause.
        return resume();
    }

    @Override
    public boolean canStart() {
        // The && short-circuits, so the stop-marker check runs only when the other checks pass.
        // That check may also remove this task's own ID stop marker.
        return quartzTask.canStart() && !isMyClusterSingletonLockClaimed() && !isStoppedByMarkerLock();
    }

    @Override
    public boolean isAboutToPause() {
        return quartzTask.isAboutToPause() || isPausedByMarkerLock();
    }

    @Override
    public boolean isRunning() {
        return isRunningOnCluster();
    }

    @Override
    public boolean isRunningOnCluster() {
        // Running counts either a local run or the singleton lock key being held anywhere.
        return quartzTask.isRunning() || isMyClusterSingletonLockClaimed();
    }

    @Override
    public boolean processActiveOnCluster() {
        return processActive() || isRunningOnCluster();
    }

    @Override
    public boolean blockIfPausedAndShouldBreak() {
        // If the wrapped task already asks to break, the marker checks are skipped.
        boolean shouldStop = quartzTask.blockIfPausedAndShouldBreak();
        if (shouldStop) {
            return true;
        }
        // Example: 3 retries and a 10 s timeout give at most three 10 s sleeps before a
        // LockingException. With 0 or 1 retries, the exception comes after one sleep.
        int tries = ConstantValues.taskCompletionLockTimeoutRetries.getInt();
        long timeToPauseMillis = TimeUnit.SECONDS.toMillis(ConstantValues.taskPauseTimeoutSecs.getLong());
        // Wait while paused by a marker lock, giving up after the configured number of retries
        while (isPausedByMarkerLock()) {
            log.debug("Entering paused wait for: {} milliseconds on: {}", timeToPauseMillis, this);
            try {
                Thread.sleep(timeToPauseMillis);
            } catch (InterruptedException e) {
                log.warn("Interrupted while trying to pause task: {}", e.getMessage());
                // The interrupt flag stays set, so later sleeps throw at once, and the loop spends
                // its retries quickly before throwing.
                Thread.currentThread().interrupt();
            }
            if (--tries <= 0) {
                throw new LockingException(
                        "Task: " + getTaskId() + " paused for more than: " +
                                ConstantValues.taskCompletionLockTimeoutRetries.getInt() + " times.");
            }
            log.trace("Job: {} waited on pause by marker for: {} seconds", this, timeToPauseMillis);
        }

        // Once no pause marker remains, stop markers decide whether the run breaks.
        return isStoppedByMarkerLock();
    }

    /**
     * Whether the body runs depends on LockingUtilImpl acquiring taskLockKey through
     * conflictsGuard.
     */
    private void doExecuteInLock(InternalQuartzCommand command) {
        final String taskLockKey = getTaskLockKey();

        final String taskName = getTaskName();
        final String taskId = getTaskId();

        log.debug("Trying to execute task: {} with lock key: {} for task ID: {}.", taskName, taskLockKey, taskId);

        new LockingUtilImpl().clusterExclusive(conflictsGuard, taskLockKey, () -> {
            try {
                log.debug("Acquired lock on task: {} with lock key: {} for task ID: {}.", taskName, taskLockKey, taskId);
                quartzTask.start(command);
            } catch (JobExecutionException e) {
                log.error("Unable to execute job", e);
                throw new IllegalStateException("Unable to execute job", e);
            }
        });
        log.debug("Finished execution of task: {} with lock key: {} for task ID: {}.", taskName, taskLockKey, taskId);
    }

    private boolean isMyClusterSingletonLockClaimed() {
        String taskLockKey = getTaskLockKey();
        boolean locked = conflictsGuard.isLocked(taskLockKey);
        if (locked) {
            log.debug("Found task lock key: '{}' is taken. Task is already running", taskLockKey);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The wrapped task builds the key from the job's declared key attributes, so it matches the
     * key that doExecuteInLock locks.
     */
    private String getTaskLockKey() {
        return getTaskLockKeyIncludingKeyAttributes(
                Arrays.asList(getType().getAnnotation(JobCommand.class).keyAttributes()));
    }

    private void acquireMarkerLock(String uniqueMarkerLock) {
        try {
            ConflictGuard conflictGuard = conflictsGuard.getLock(uniqueMarkerLock);
            // An already held marker is left alone and not recorded again, so repeated requests
            // are not added twice.
            if (!conflictGuard.isLocked()) {
                log.debug("Attempting stop task by acquiring stop marker lock: {}", uniqueMarkerLock);
                // With a zero timeout, the caller does not wait for the lock.
                conflictGuard.tryToLock(0, TimeUnit.SECONDS);
                log.debug("Successfully stopped task by acquiring stop marker lock: {}", uniqueMarkerLock);
                markerLocks.add(uniqueMarkerLock);
            }
        } catch (InterruptedException e) {
            // On interrupt the marker is not added to markerLocks, and the interrupt flag is
            // restored.
            log.error("Interrupting while trying stop task by acquiring marker lock: {}", uniqueMarkerLock, e);
            Thread.currentThread().interrupt();
        }
    }

    private boolean isStoppedByMarkerLock() {
        // The task-ID marker is checked first, and that check also consumes it.
        if (isStoppedByTaskIdMarkerLock()) {
            return true;
        }
        boolean isStoppedByMarkerLock;
        // The two branches pass different exclusions to isLockedByPrefixExcluding, chosen by
        // whether the task carries any key attribute.
        if (isUniqueKeyAttributesTask()) {
            isStoppedByMarkerLock = conflictsGuard.isLockedByPrefixExcluding(stopMarkerLockPrefix, getType().getSimpleName(), true);
        } else {
            isStoppedByMarkerLock = conflictsGuard.isLockedByPrefixExcluding(stopMarkerLockPrefix, stopMarkerLockPrefix + quartzTask.getTaskId(), false);
        }
        if (isStoppedByMarkerLock) {
            log.debug("Stop marker lock found for job with task ID: {}", getTaskId());
        }
        return isStoppedByMarkerLock;
    }

    private boolean isPausedByMarkerLock() {
        return isPausedByTaskIdMarkerLock() || isPausedByPrefixMarkerLock();
    }

    private boolean isPausedByPrefixMarkerLock() {
        // This excludes the marker the task placed as a requester, so a task pausing its own job's
        // peers is not paused by its own marker.
        boolean isPausedByPrefixMarkerLock = conflictsGuard.isLockedByPrefixExcluding(pauseMarkerLockPrefix, pauseMarkerLockPrefix + quartzTask.getTaskId(), false);
        if (isPausedByPrefixMarkerLock) {
            log.debug("Pause marker lock found for job with task ID: {}", getTaskId());
            return true;
        }
        return false;
    }

    private boolean isStoppedByTaskIdMarkerLock() {
        boolean locked = conflictsGuard.isLocked(taskIdStopMarkerLock);
        if (locked) {
            log.debug("Stop task ID marker lock found for job with task ID: {}. Removing the lock and stopping", getTaskId());
            try {
                // The stop marker is removed once it is seen, so it stops one run. If the removal
                // fails, the task still stops and the lock remains.
                conflictsGuard.forceUnlock(taskIdStopMarkerLock);
            } catch (Exception e) {
                log.warn("Failed to unlock: {}. Task will stop but lock will remain in DB", taskIdStopMarkerLock, e);
                return true;
            }
        }
        return locked;
    }

    private boolean isPausedByTaskIdMarkerLock() {
        // Unlike the stop marker, a pause marker on this task's ID is left in place, so the wait
        // continues until it is released elsewhere.
        boolean locked = conflictsGuard.isLocked(taskIdPauseMarkerLock);
        if (locked) {
            log.debug("Pause task ID marker lock found for job with task ID: {}", getTaskId());
            return true;
        }
        return false;
    }

    private boolean isUniqueKeyAttributesTask() {
        // This is false when the job declares no key attributes.
        return Arrays.stream(getMyJobCommand().keyAttributes())
                .anyMatch(keyAttribute -> quartzTask.getAttributeMap().containsKey(keyAttribute));
    }

    private JobCommand getMyJobCommand() {
        return getType().getAnnotation(JobCommand.class);
    }

    private interface ExcludedMethods {
        boolean isRunning();

        int getRunId();

        void start(InternalQuartzCommand command);

        void stop(boolean wait, String stoppingTaskId);

        boolean resume(String stoppingTaskId);

        void pause(boolean wait, String pausingTaskId);

        boolean isRunningOnCluster();

        boolean processActiveOnCluster();

        boolean canStart();

        boolean blockIfPausedAndShouldBreak();

        boolean isAboutToPause();
    }
}
