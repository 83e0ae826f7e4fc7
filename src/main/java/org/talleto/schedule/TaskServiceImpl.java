/*
 * Keeps the active tasks of this node in a concurrent map keyed by task id and drives them through
 * the Quartz scheduler. startTask wraps a task, registers it and then schedules it. cancelTask and
 * cancelTasks remove a task from the map and cancel it, and a job listener drops a task once a run
 * leaves it with no next fire time. The scheduler starts only when the context is created, and
 * stopTasks cancels every task at shutdown. Around a job's run, stopRelatedTasks and resumeTasks
 * pause or stop the tasks its annotation names and then bring them back.
 */
package org.talleto.schedule;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.stereotype.Service;
import org.talleto.spring.ContextCreationListener;
import org.talleto.spring.Reloadable;
import org.talleto.storage.db.locks.service.MarkerDbLocksService;
import org.talleto.storage.fs.service.QuartzTaskHistoryService;

/**
 * The tasks of this node over the program's Quartz scheduler. A task of a {@link JobCommand} job is kept
 * wrapped: {@link HaQuartzTask} (cluster-singleton lock, stop/pause markers) and, for a monitored job,
 * {@link MonitoredQuartzTask} (task history rows). A task stays active until it is cancelled, or, for one
 * that fires once, until its run ends.
 */
@Slf4j
@Service
@Reloadable(beanClass = TaskService.class)
public class TaskServiceImpl implements TaskService, ContextCreationListener {

    /**
     * How long the stop waits for running jobs.
     */
    private static final long SHUTDOWN_WAIT_MILLIS = TimeUnit.SECONDS.toMillis(30);

    private final Scheduler scheduler;
    private final MarkerDbLocksService dbLocksService;
    private final QuartzTaskHistoryService taskHistoryService;
    /**
     * Holds the wrapped task that wrap returns, keyed by task id. startTask locks on this map for
     * its singleton check, while other reads and removals rely on the map's own concurrency.
     */
    private final Map<String, InternalTask> activeTasks = new ConcurrentHashMap<>();

    public TaskServiceImpl(Scheduler scheduler, MarkerDbLocksService dbLocksService,
            QuartzTaskHistoryService taskHistoryService) throws SchedulerException {
        this.scheduler = scheduler;
        this.dbLocksService = dbLocksService;
        this.taskHistoryService = taskHistoryService;
        // Registered on the scheduler, so it sees every job's run. When a run leaves its trigger
        // with no next fire time, as for a task that fires once, the id stored in the job data
        // under TASK_ID_KEY is removed here. Cron and repeating tasks stay until they are
        // cancelled.
        scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                return "task-service";
            }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
                if (context.getNextFireTime() == null) {
                    activeTasks.remove(context.getMergedJobDataMap().getString(QuartzCommand.TASK_ID_KEY));
                }
            }
        });
    }

    @Override
    public void onContextCreated() {
        try {
            scheduler.start();
            log.info("Task scheduler started");
        } catch (SchedulerException e) {
            throw new IllegalStateException("Could not start the task scheduler: " + e.getMessage(), e);
        }
    }

    @PreDestroy
    public void stopTasks() {
        // The map is copied and then cleared first, so later cancelTask calls find nothing left to
        // cancel.
        List<InternalTask> tasks = new ArrayList<>(activeTasks.values());
        activeTasks.clear();
        // Every task is told to cancel without waiting before any wait starts, so they all wind
        // down in parallel.
        tasks.forEach(task -> task.cancel(false, 0));
        // All the waits share one deadline. If the first task takes 25 s, the others share the 5 s
        // left. Once the deadline passes, Math.max keeps each wait at 1 rather than zero or
        // negative.
        long deadline = System.currentTimeMillis() + SHUTDOWN_WAIT_MILLIS;
        for (InternalTask task : tasks) {
            if (!task.waitForCompletion(Math.max(1, deadline - System.currentTimeMillis()))) {
                log.warn("Task {} ({}) still runs at stop", task.getTaskId(), task.getTaskName());
            }
        }
    }

    @Override
    public String startTask(Task task, boolean waitForRunning) {
        // A task that is not an InternalTask is refused before any state changes.
        if (!(task instanceof InternalTask internalTask)) {
            throw new IllegalArgumentException("Not a task made by TaskUtils: " + task);
        }
        InternalTask activeTask = wrap(internalTask);
        // The check and the put share one lock, so two concurrent starts of the same singleton job
        // cannot both find no active task of its type.
        synchronized (activeTasks) {
            if (activeTask.isSingleton() && hasActiveTasks(other -> other.getType().equals(task.getType()))) {
                throw new SingletonTaskAlreadyScheduledException(activeTask);
            }
            activeTasks.put(activeTask.getTaskId(), activeTask);
        }
        log.debug("Starting task {} ({})", activeTask.getTaskId(), activeTask.getTaskName());
        // Scheduling runs outside the lock. If it fails, the task is removed again, so it cannot
        // block a later start of a singleton job.
        try {
            activeTask.schedule(waitForRunning);
        } catch (RuntimeException e) {
            activeTasks.remove(activeTask.getTaskId());
            throw e;
        }
        return activeTask.getTaskId();
    }

    private InternalTask wrap(InternalTask task) {
        JobCommand jobCommand = task.getType().getAnnotation(JobCommand.class);
        if (jobCommand == null) {
            return task;
        }
        InternalTask haTask = new HaQuartzTask(task, dbLocksService);
        return jobCommand.monitored() ? new MonitoredQuartzTask(haTask, taskHistoryService, null) : haTask;
    }

    @Override
    public void cancelTasks(Class<? extends TaskCallback> callbackType, boolean wait) {
        // Ids are collected into a list first, so the cancels run after the scan ends.
        activeTasks.values().stream()
                .filter(task -> task.getType().equals(callbackType))
                .map(Task::getTaskId)
                .toList()
                .forEach(taskId -> cancelTask(taskId, wait));
    }

    @Override
    public void cancelTask(String taskId, boolean wait) {
        // Removing the task first makes it inactive at once, even when wait is false. A second
        // cancel of the same id only logs.
        InternalTask task = activeTasks.remove(taskId);
        if (task == null) {
            log.debug("No active task {} to cancel", taskId);
            return;
        }
        log.debug("Cancelling task {} ({})", taskId, task.getTaskName());
        task.cancel(wait, 0);
    }

    @Override
    public boolean hasActiveTasks(Predicate<Task> predicate) {
        return activeTasks.values().stream().anyMatch(predicate);
    }

    @Override
    public InternalTask getInternalActiveTask(String taskId, boolean warnIfMissing) {
        // A null id returns null without a lookup, because ConcurrentHashMap rejects null keys.
        InternalTask task = taskId == null ? null : activeTasks.get(taskId);
        if (task == null && warnIfMissing) {
            log.warn("No active task {}", taskId);
        }
        return task;
    }

    @Override
    public List<InternalTask> stopRelatedTasks(InternalTask task) {
        // No annotation means nothing to stop, so an empty list is returned rather than null, and
        // the run may go on.
        JobCommand jobCommand = task.getType().getAnnotation(JobCommand.class);
        if (jobCommand == null) {
            return List.of();
        }
        // All IMPOSSIBLE entries are checked before any task is touched, so a refused run leaves
        // nothing paused. For example, with entries PAUSE A and IMPOSSIBLE B while B runs, null is
        // returned and A is never paused.
        for (StopCommand stopCommand : jobCommand.commandsToStop()) {
            if (stopCommand.strategy() == StopStrategy.IMPOSSIBLE &&
                    relatedTasks(stopCommand, task).anyMatch(Task::isRunning)) {
                log.info("Task {} cannot run while {} runs", task.getTaskName(), commandType(stopCommand));
                return null;
            }
        }
        List<InternalTask> stopped = new ArrayList<>();
        for (StopCommand stopCommand : jobCommand.commandsToStop()) {
            // Each matching task is paused or stopped under this task's id and recorded for
            // resumeTasks. Tasks under an IMPOSSIBLE entry are left alone.
            relatedTasks(stopCommand, task).forEach(other -> {
                if (stopCommand.strategy() == StopStrategy.PAUSE) {
                    other.pause(true, task.getTaskId());
                    stopped.add(other);
                } else if (stopCommand.strategy() == StopStrategy.STOP) {
                    other.stop(true, task.getTaskId());
                    stopped.add(other);
                }
            });
        }
        return stopped;
    }

    @Override
    public void resumeTasks(List<InternalTask> tasks, String stoppingTaskId) {
        tasks.forEach(task -> task.resume(stoppingTaskId));
    }

    /**
     * Matches active tasks by job class name and leaves out the asking task.
     */
    private Stream<InternalTask> relatedTasks(StopCommand stopCommand, InternalTask task) {
        String type = commandType(stopCommand);
        return activeTasks.values().stream()
                .filter(other -> other != task && other.getType().getName().equals(type));
    }

    private static String commandType(StopCommand stopCommand) {
        // If the command is left as DummyJob, the job name comes from commandName instead.
        return stopCommand.command() != DummyJob.class ? stopCommand.command().getName() :
                stopCommand.commandName().jobName;
    }
}
