package org.talleto.schedule;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.cron.CronUtils;

/**
 * Makes the program's tasks.
 */
public final class TaskUtils {

    /**
     * Attribute of a manual task that holds the authentication of the user who started it.
     */
    public static final String TASK_AUTHENTICATION = "TASK_AUTHENTICATION";

    private TaskUtils() {
    }

    /**
     * A task that runs the job on the cron schedule.
     *
     * @throws IllegalArgumentException if the cron expression is not valid
     */
    public static Task createCronTask(Class<? extends TaskCallback> commandClass, String cronExpression) {
        return createCronTask(commandClass, cronExpression, null);
    }

    /**
     * A task with a description that runs the job on the cron schedule.
     *
     * @throws IllegalArgumentException if the cron expression is not valid
     */
    public static Task createCronTask(Class<? extends TaskCallback> commandClass, String cronExpression,
            String description) {
        if (!CronUtils.isValid(cronExpression)) {
            throw new IllegalArgumentException("Invalid cron expression '" + cronExpression + "' for " +
                    commandClass.getName());
        }
        return new QuartzTask(commandClass, cronExpression, 0, 0, description);
    }

    /**
     * A task that runs the job every {@code interval} milliseconds, first after {@code initialDelay}
     * milliseconds; an interval of 0 or less runs it once.
     */
    public static Task createRepeatingTask(Class<? extends TaskCallback> commandClass, long interval,
            long initialDelay) {
        return createRepeatingTask(commandClass, interval, initialDelay, null);
    }

    /**
     * A task with a description that runs the job every {@code interval} milliseconds, first after
     * {@code initialDelay} milliseconds; an interval of 0 or less runs it once.
     */
    public static Task createRepeatingTask(Class<? extends TaskCallback> commandClass, long interval,
            long initialDelay, String description) {
        return new QuartzTask(commandClass, null, interval, initialDelay, description);
    }

    /**
     * A task that runs the job once, after {@code delay} milliseconds, for the current user.
     */
    public static Task createManualTask(Class<? extends TaskCallback> commandClass, long delay) {
        QuartzTask task = new QuartzTask(commandClass, null, 0, delay, null);
        task.setManuallyActivated(true);
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null) {
            task.addAttribute(TASK_AUTHENTICATION, authentication);
        }
        return task;
    }
}
