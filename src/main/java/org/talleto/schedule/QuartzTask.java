/*
 * Runs one job class on the Quartz Scheduler taken from the program context and tracks the state
 * of its runs on this node. buildJobDetail and buildTrigger turn the cron, the interval or the
 * one-shot delay into Quartz objects, and scheduleTask, cancelTask and rescheduleTask register,
 * remove or replace them. Quartz then fires QuartzCommand.execute, which calls canStart, start and
 * completed. pause, stop, cancel and resume come from other threads, and the running job picks up
 * their requests through blockIfPausedAndShouldBreak. All run state is guarded by one
 * ReentrantLock, and every change signals its Condition so that waiters re-check.
 */
package org.talleto.schedule;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.talleto.api.context.ContextHelper;

/**
 * A task run by Quartz: the job class, its schedule (cron, fixed interval, or once after a delay) and its
 * attributes, with the state of its runs on this node (scheduled, running, pausing/paused, stopping/stopped,
 * canceled). The task schedules itself on the program's Quartz {@link Scheduler}.
 */
@Slf4j
public class QuartzTask implements InternalTask {

    /**
     * VIRGIN is the state before the first schedule; schedule() is accepted only from VIRGIN or
     * CANCELED.
     */
    private enum State {
        VIRGIN, SCHEDULED, RUNNING, PAUSING, PAUSED, STOPPING, STOPPED, CANCELED
    }

    private final String taskId;
    private final Class<? extends TaskCallback> type;
    private final String description;
    private final String cronExpression;
    private final long interval;
    private final long initialDelay;
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    private final ReentrantLock stateLock = new ReentrantLock();
    private final Condition stateChanged = stateLock.newCondition();
    /**
     * Read and written only while stateLock is held, and each change is followed by
     * stateChanged.signalAll().
     */
    private State state = State.VIRGIN;
    /**
     * State to go back to when a paused/stopped task is resumed: RUNNING while its job runs.
     */
    private boolean executing;
    /**
     * Set by completed() and cleared by schedule(); it lets schedule(true) stop waiting once a run
     * ended, and it drives started, waitingForProcess and wasCompleted.
     */
    private boolean completedOnce;
    /**
     * These flags are volatile because they are read and set without stateLock.
     */
    private volatile boolean singleton;
    private volatile boolean clusterSingleton;
    private volatile boolean manuallyActivated;
    private volatile boolean shouldRescheduleTask;

    /**
     * @param cronExpression the cron of a cron task, null otherwise
     * @param interval       milliseconds between runs of a repeating task; 0 for a task that runs once
     * @param initialDelay   milliseconds before the first run (repeating and manual tasks)
     */
    QuartzTask(Class<? extends TaskCallback> type, String cronExpression, long interval, long initialDelay,
            String description) {
        // A random id names both the Quartz job and its trigger, so two tasks of the same class
        // never collide in the scheduler.
        this.taskId = UUID.randomUUID().toString();
        this.type = Objects.requireNonNull(type, "task type");
        this.cronExpression = cronExpression;
        this.interval = interval;
        // A negative delay is clamped to 0, so the first trigger is never dated in the past.
        this.initialDelay = Math.max(0, initialDelay);
        JobCommand jobCommand = type.getAnnotation(JobCommand.class);
        // The name falls back from the given description, to the annotation's non-empty
        // description, to the class's simple name.
        this.description = description != null ? description :
                (jobCommand != null && !jobCommand.description().isEmpty() ? jobCommand.description() :
                        type.getSimpleName());
        // Without a JobCommand annotation both singleton flags stay false until their setters are
        // called.
        if (jobCommand != null) {
            this.singleton = jobCommand.singleton();
            this.clusterSingleton = jobCommand.clusterSingleton();
        }
    }

    @Override
    public String getTaskId() {
        return taskId;
    }

    @Override
    public String getTaskName() {
        return description;
    }

    @Override
    public Class<? extends TaskCallback> getType() {
        return type;
    }

    @Override
    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    @Override
    public Map<String, Object> getAttributeMap() {
        // A read-only view of the live map, so later addAttribute calls show through it.
        return Collections.unmodifiableMap(attributes);
    }

    /**
     * Sets an attribute of the task, readable by its job through the active task.
     */
    public void addAttribute(String key, Object value) {
        // ConcurrentHashMap throws NullPointerException for a null key or value.
        attributes.put(key, value);
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public long getInterval() {
        return interval;
    }

    public long getInitialDelay() {
        return initialDelay;
    }

    /**
     * A task that fires once (not cron, no interval).
     */
    public boolean isSingleExecution() {
        // For example, no cron and an interval of 0 means a one-shot task, whose run ends in
        // STOPPED.
        return cronExpression == null && interval <= 0;
    }

    // ----- schedule on Quartz -----

    /**
     * The Quartz job of the task: its job class with the task id in the job data.
     */
    public JobDetail buildJobDetail() {
        // The cast only compiles away the generic check; the class handed to Quartz must implement
        // Job, as QuartzCommand subclasses do.
        @SuppressWarnings("unchecked")
        Class<? extends org.quartz.Job> jobClass = (Class<? extends org.quartz.Job>) type;
        // QuartzCommand.execute reads this task id back from the merged job data to find the
        // active task.
        return JobBuilder.newJob(jobClass)
                .withIdentity(jobKey())
                .withDescription(description)
                .usingJobData(QuartzCommand.TASK_ID_KEY, taskId)
                .build();
    }

    /**
     * The Quartz trigger of the task, firing from now plus the given delay.
     */
    public Trigger buildTrigger(long delayMillis) {
        ScheduleBuilder<? extends Trigger> schedule;
        // When a fire is missed, a cron task skips it and waits for the next cron time, and an
        // interval task jumps to its next slot. A one-shot task fires at once.
        if (cronExpression != null) {
            schedule = CronScheduleBuilder.cronSchedule(cronExpression)
                    .withMisfireHandlingInstructionDoNothing();
        } else if (interval > 0) {
            schedule = SimpleScheduleBuilder.simpleSchedule()
                    .withIntervalInMilliseconds(interval)
                    .repeatForever()
                    .withMisfireHandlingInstructionNextWithRemainingCount();
        } else {
            schedule = SimpleScheduleBuilder.simpleSchedule()
                    .withMisfireHandlingInstructionFireNow();
        }
        TriggerBuilder<Trigger> builder = TriggerBuilder.newTrigger()
                .withIdentity(triggerKey())
                .withDescription(description);
        // A cron trigger with no delay starts now and lets the cron pick the first fire. Other
        // schedules start at now plus the delay; an interval task with initialDelay 30000 first
        // fires 30 s after scheduling, then every interval ms.
        if (cronExpression == null || delayMillis > 0) {
            builder.startAt(new Date(System.currentTimeMillis() + delayMillis));
        } else {
            builder.startNow();
        }
        return builder.withSchedule(schedule).build();
    }

    private JobKey jobKey() {
        return JobKey.jobKey(taskId, type.getName());
    }

    private TriggerKey triggerKey() {
        return TriggerKey.triggerKey(taskId, type.getName());
    }

    private Scheduler scheduler() {
        // Looked up on each call, so ContextHelper.get() must return a context here.
        return ContextHelper.get().beanForType(Scheduler.class);
    }

    @Override
    public void scheduleTask() {
        try {
            Scheduler scheduler = scheduler();
            // Quartz refuses to store a job whose key exists, and deleteJob also removes its
            // triggers, so a task can be scheduled again after a cancel.
            if (scheduler.checkExists(jobKey())) {
                scheduler.deleteJob(jobKey());
            }
            scheduler.scheduleJob(buildJobDetail(), buildTrigger(initialDelay));
        } catch (SchedulerException e) {
            // Scheduling failures propagate unchecked; failures to unschedule, pause or resume are
            // only logged.
            throw new IllegalStateException("Failed to schedule task " + this + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void cancelTask() {
        try {
            scheduler().deleteJob(jobKey());
        } catch (SchedulerException e) {
            log.warn("Failed to unschedule task {}: {}", this, e.getMessage());
        }
    }

    /**
     * pauseJob pauses every trigger of the job key; nothing fires until resumeJob.
     */
    private void pauseTrigger() {
        try {
            scheduler().pauseJob(jobKey());
        } catch (SchedulerException e) {
            log.warn("Failed to pause trigger of task {}: {}", this, e.getMessage());
        }
    }

    private void resumeTrigger() {
        try {
            scheduler().resumeJob(jobKey());
        } catch (SchedulerException e) {
            log.warn("Failed to resume trigger of task {}: {}", this, e.getMessage());
        }
    }

    @Override
    public void rescheduleTask(long waitBeforeExecute) {
        try {
            // Replaces the trigger that has the same key with a fresh one that starts after
            // waitBeforeExecute ms.
            scheduler().rescheduleJob(triggerKey(), buildTrigger(waitBeforeExecute));
        } catch (SchedulerException e) {
            throw new IllegalStateException("Failed to reschedule task " + this + ": " + e.getMessage(), e);
        }
    }

    // ----- state -----

    @Override
    public void schedule(boolean waitForRunning) {
        stateLock.lock();
        try {
            if (state != State.VIRGIN && state != State.CANCELED) {
                throw new IllegalStateException("Task " + this + " is already scheduled (" + state + ")");
            }
            state = State.SCHEDULED;
            completedOnce = false;
            stateChanged.signalAll();
        } finally {
            stateLock.unlock();
        }
        // Called outside the lock, because a trigger that fires at once calls start on a Quartz
        // thread, and start needs the lock.
        scheduleTask();
        if (waitForRunning) {
            stateLock.lock();
            try {
                // The wait ends when start moves the state off SCHEDULED or a run completes; an
                // interrupt ends it early and keeps the interrupt flag set.
                while (state == State.SCHEDULED && !completedOnce) {
                    stateChanged.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                stateLock.unlock();
            }
        }
    }

    @Override
    public void cancel(boolean wait, long timeout) {
        // The job is removed from Quartz first so that no new fire starts. A run already going on
        // keeps running until it sees CANCELED in blockIfPausedAndShouldBreak.
        cancelTask();
        stateLock.lock();
        try {
            // Captured before the state change; the wait happens only if a run was going on, and
            // awaitNotExecuting releases the lock while it waits.
            boolean wasExecuting = executing;
            state = State.CANCELED;
            stateChanged.signalAll();
            if (wait && wasExecuting) {
                awaitNotExecuting(timeout);
            }
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void pause(boolean wait) {
        stateLock.lock();
        try {
            // A running job is only asked to pause. The job turns PAUSING into PAUSED itself, and
            // completed does the same if the run ends first; either one ends this wait. An idle
            // scheduled task is paused at once, and all other states are left unchanged.
            if (executing && state == State.RUNNING) {
                state = State.PAUSING;
                stateChanged.signalAll();
                while (wait && state == State.PAUSING && executing) {
                    stateChanged.await();
                }
            } else if (state == State.SCHEDULED) {
                state = State.PAUSED;
                pauseTrigger();
                stateChanged.signalAll();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * The id of the pausing task is not used here.
     */
    @Override
    public void pause(boolean wait, String pausingTaskId) {
        pause(wait);
    }

    @Override
    public void stop(boolean wait) {
        stateLock.lock();
        try {
            // A run in progress is asked to stop, and with wait the caller blocks until the run
            // ends. An idle SCHEDULED or PAUSED task becomes STOPPED at once, with its trigger
            // paused.
            if (executing && (state == State.RUNNING || state == State.PAUSING || state == State.PAUSED)) {
                state = State.STOPPING;
                stateChanged.signalAll();
                while (wait && executing) {
                    stateChanged.await();
                }
            } else if (state == State.SCHEDULED || state == State.PAUSED) {
                state = State.STOPPED;
                pauseTrigger();
                stateChanged.signalAll();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void stop(boolean wait, String stoppingTaskId) {
        stop(wait);
    }

    @Override
    public boolean resume() {
        stateLock.lock();
        try {
            switch (state) {
                // During a run, going back to RUNNING wakes the job blocked in
                // blockIfPausedAndShouldBreak. Otherwise the trigger fires again. VIRGIN and
                // CANCELED return false.
                case PAUSING, PAUSED, STOPPING, STOPPED -> {
                    if (executing) {
                        state = State.RUNNING;
                    } else {
                        state = State.SCHEDULED;
                        resumeTrigger();
                    }
                    stateChanged.signalAll();
                    return true;
                }
                case SCHEDULED, RUNNING -> {
                    return true;
                }
                default -> {
                    return false;
                }
            }
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public boolean resume(String stoppingTaskId) {
        return resume();
    }

    @Override
    public void start(InternalQuartzCommand command) throws org.quartz.JobExecutionException {
        stateLock.lock();
        try {
            // A canceled task never starts; the later completed() call returns at once because
            // executing is still false.
            if (state == State.CANCELED) {
                return;
            }
            state = State.RUNNING;
            executing = true;
            stateChanged.signalAll();
        } finally {
            stateLock.unlock();
        }
        // Runs outside the lock so that the job's own calls to blockIfPausedAndShouldBreak, and
        // pause or stop from other threads, can take it. An exception leaves executing true until
        // completed() runs.
        command.runCommand();
    }

    @Override
    public void completed() {
        stateLock.lock();
        try {
            // QuartzCommand also calls this for runs that were skipped; with no run going on it
            // changes nothing.
            if (!executing) {
                return;
            }
            executing = false;
            completedOnce = true;
            if (state != State.CANCELED) {
                // If the task was canceled, its state stays CANCELED. Otherwise a one-shot task
                // ends STOPPED, STOPPING becomes STOPPED and PAUSING becomes PAUSED, both with
                // their triggers paused. Every other state returns to SCHEDULED.
                if (isSingleExecution()) {
                    state = State.STOPPED;
                } else if (state == State.STOPPING) {
                    state = State.STOPPED;
                    pauseTrigger();
                } else if (state == State.PAUSING) {
                    state = State.PAUSED;
                    pauseTrigger();
                } else {
                    state = State.SCHEDULED;
                }
            }
            stateChanged.signalAll();
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public boolean waitForCompletion(long timeout) {
        stateLock.lock();
        try {
            return awaitNotExecuting(timeout);
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Called under the state lock.
     */
    private boolean awaitNotExecuting(long timeout) {
        // The timeout is in milliseconds, and 0 or less waits without limit. For example, 5000
        // gives 5e9 ns, awaitNanos returns the time left, and false comes back once it reaches 0
        // or the thread is interrupted.
        long nanos = TimeUnit.MILLISECONDS.toNanos(timeout);
        try {
            while (executing) {
                if (timeout > 0) {
                    if (nanos <= 0) {
                        return false;
                    }
                    nanos = stateChanged.awaitNanos(nanos);
                } else {
                    stateChanged.await();
                }
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public boolean blockIfPausedAndShouldBreak() {
        stateLock.lock();
        try {
            // The job calls this between steps. PAUSING becomes PAUSED here, which releases a
            // pause(true) caller, and the job then blocks until resume, stop or cancel changes the
            // state. It returns true when the job should end, including on interrupt.
            while (state == State.PAUSING || state == State.PAUSED) {
                if (state == State.PAUSING) {
                    state = State.PAUSED;
                    stateChanged.signalAll();
                }
                stateChanged.await();
            }
            return state == State.STOPPING || state == State.STOPPED || state == State.CANCELED;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return true;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public boolean canStart() {
        stateLock.lock();
        try {
            // Only an idle SCHEDULED task may start, so fires of paused, stopped or canceled tasks
            // are skipped by QuartzCommand.
            return state == State.SCHEDULED && !executing;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public boolean started() {
        stateLock.lock();
        try {
            // True once a run has begun since the last schedule(), which resets completedOnce.
            return executing || completedOnce;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public boolean isRunning() {
        stateLock.lock();
        try {
            return executing;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public boolean isRunningOnCluster() {
        // There is no cluster view here; cluster queries answer from this node alone.
        return isRunning();
    }

    @Override
    public boolean processActive() {
        return isRunning() || waitingForProcess();
    }

    @Override
    public boolean processActiveOnCluster() {
        return processActive();
    }

    @Override
    public boolean waitingForProcess() {
        stateLock.lock();
        try {
            // True for a one-shot task that is scheduled but has not yet finished its run.
            return isSingleExecution() && state == State.SCHEDULED && !completedOnce;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public boolean wasCompleted() {
        stateLock.lock();
        try {
            return completedOnce && !executing;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public boolean isAboutToPause() {
        stateLock.lock();
        try {
            return state == State.PAUSING;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void lockState() {
        // Takes the same lock every state method uses, and the caller must release it with
        // unlockState on the same thread; while it is held, start, completed and the others block.
        stateLock.lock();
    }

    @Override
    public void unlockState() {
        stateLock.unlock();
    }

    @Override
    public boolean isSingleton() {
        return singleton;
    }

    @Override
    public void setSingleton(boolean singleton) {
        this.singleton = singleton;
    }

    @Override
    public boolean isClusterSingleton() {
        return clusterSingleton;
    }

    @Override
    public void setClusterSingleton(boolean clusterSingleton) {
        this.clusterSingleton = clusterSingleton;
    }

    @Override
    public boolean shouldRescheduleTask() {
        return shouldRescheduleTask;
    }

    @Override
    public void setShouldRescheduleTask(boolean shouldReScheduleTask) {
        this.shouldRescheduleTask = shouldReScheduleTask;
    }

    @Override
    public boolean isManuallyActivated() {
        return manuallyActivated;
    }

    @Override
    public void setManuallyActivated(boolean manuallyActivated) {
        this.manuallyActivated = manuallyActivated;
    }

    /**
     * The job class name, followed by {@code :name=value} for each key attribute the task has, e.g.
     * {@code org.talleto...RemoteReplicationJob:repoKey=libs}.
     */
    @Override
    public String getTaskLockKeyIncludingKeyAttributes(List<String> keyAttributes) {
        // Attributes are appended in the order of keyAttributes, and keys whose value is absent or
        // null are left out, so tasks that lack an attribute share the shorter key.
        StringBuilder key = new StringBuilder(type.getName());
        for (String keyAttribute : keyAttributes) {
            Object value = attributes.get(keyAttribute);
            if (value != null) {
                key.append(':').append(keyAttribute).append('=').append(value);
            }
        }
        return key.toString();
    }

    @Override
    public String toString() {
        // The task id is what identifies the task in log and exception messages.
        return taskId;
    }
}
