package org.talleto.schedule;

import java.util.Map;

/**
 * A scheduled, repeating or manual run of a job ({@link #getType()}), as made by {@link TaskUtils} and started
 * through {@link TaskService#startTask}.
 */
public interface Task {

    /**
     * Unique id of the task.
     */
    String getTaskId();

    /**
     * Display name of the task (its description, or its job class name).
     */
    String getTaskName();

    /**
     * The job class that the task runs.
     */
    Class<? extends TaskCallback> getType();

    Object getAttribute(String key);

    Map<String, Object> getAttributeMap();

    /**
     * The job of the task runs now (on this node).
     */
    boolean isRunning();

    /**
     * The job of the task runs now on any node.
     */
    boolean isRunningOnCluster();

    /**
     * The task runs now or is about to run.
     */
    boolean processActive();

    /**
     * The task runs now or is about to run, on any node.
     */
    boolean processActiveOnCluster();

    /**
     * Called by a running job at safe points: blocks while the task is paused.
     *
     * @return true if the task was stopped and the job should break out of its work
     */
    boolean blockIfPausedAndShouldBreak();

    /**
     * The id of the current run in the task history (0 for a task without history).
     */
    default int getRunId() {
        return 0;
    }
}
