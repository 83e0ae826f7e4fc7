package org.talleto.schedule;

import java.util.List;
import java.util.function.Predicate;

import org.talleto.spring.ReloadableBean;

/**
 * The program's scheduler of {@link Task}s over Quartz: keeps the active tasks of this node, schedules them,
 * and cancels them.
 */
public interface TaskService extends ReloadableBean {

    /**
     * Registers and schedules the task (a cron or repeating task fires on its schedule, a manual task once).
     *
     * @param waitForRunning wait until the task started running
     * @return the task id
     * @throws SingletonTaskAlreadyScheduledException if the task's job is a singleton already active
     */
    String startTask(Task task, boolean waitForRunning);

    /**
     * Cancels every active task of the job class.
     *
     * @param wait wait until running ones end
     */
    void cancelTasks(Class<? extends TaskCallback> callbackType, boolean wait);

    /**
     * Cancels the active task with the id.
     *
     * @param wait wait until it ends if it runs
     */
    void cancelTask(String taskId, boolean wait);

    /**
     * @return true if an active task matches
     */
    boolean hasActiveTasks(Predicate<Task> predicate);

    /**
     * The active task with the id, as the running job sees it (with its history and cluster wrappers).
     *
     * @param warnIfMissing log a warning if there is no such task
     * @return the task, or null
     */
    InternalTask getInternalActiveTask(String taskId, boolean warnIfMissing);

    /**
     * Applies the {@link JobCommand#commandsToStop()} of the task's job before a run of it: refuses the run
     * while a job it cannot run beside ({@link StopStrategy#IMPOSSIBLE}) runs, stops or pauses the others.
     *
     * @return the tasks stopped or paused, to resume after the run; null if the run must not start
     */
    List<InternalTask> stopRelatedTasks(InternalTask task);

    /**
     * Resumes the tasks that {@link #stopRelatedTasks} stopped or paused for the run of the task.
     */
    void resumeTasks(List<InternalTask> tasks, String stoppingTaskId);
}
