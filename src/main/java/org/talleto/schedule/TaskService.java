package org.talleto.schedule;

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
}
