package org.talleto.test;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.listeners.JobListenerSupport;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.QuartzTask;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;

/**
 * Runs a job of the started program once, now, through its task service, or waits for its runs on its own schedule.
 */
public final class ManualJobRun {

    private ManualJobRun() {
    }

    /**
     * Cancels the job's scheduled tasks, runs it once and waits for the run to end.
     *
     * @return the run's failure, null when it succeeded
     */
    public static JobExecutionException run(TestProgram program, Class<? extends QuartzCommand> type) throws Exception {
        return run(program, type, Map.of());
    }

    /**
     * Cancels the job's scheduled tasks, runs it once with the task attributes given (e.g. "repoKey")
     * and waits for the run to end.
     *
     * @return the run's failure, null when it succeeded
     */
    public static JobExecutionException run(TestProgram program, Class<? extends QuartzCommand> type,
            Map<String, ?> attributes) throws Exception {
        TaskService taskService = program.bean(TaskService.class);
        taskService.cancelTasks(type, true);
        CompletableFuture<JobExecutionException> done = new CompletableFuture<>();
        String name = onRunEnd(program, type, done::complete);
        try {
            QuartzTask task = (QuartzTask) TaskUtils.createManualTask(type, 0);
            attributes.forEach(task::addAttribute);
            taskService.startTask(task, false);
            return done.get(2, TimeUnit.MINUTES);
        } finally {
            program.bean(Scheduler.class).getListenerManager().removeJobListener(name);
        }
    }

    /**
     * Waits, run after run of the job on its own schedule, until the condition holds when one of them has ended (or
     * holds already). However busy the machine is, it fails only when no run of the job ends within two minutes.
     */
    public static void awaitRuns(TestProgram program, Class<? extends QuartzCommand> type, Callable<Boolean> condition)
            throws Exception {
        Semaphore ended = new Semaphore(0);
        String name = onRunEnd(program, type, failure -> ended.release());
        try {
            while (!condition.call()) {
                if (!ended.tryAcquire(2, TimeUnit.MINUTES)) {
                    throw new AssertionError("No run of " + type.getSimpleName() + " ended within two minutes");
                }
            }
        } finally {
            program.bean(Scheduler.class).getListenerManager().removeJobListener(name);
        }
    }

    /**
     * Hands the failure (null for none) of each run of the job (or of a subclass) that ends to the consumer.
     *
     * @return the name of the scheduler's listener that does it
     */
    private static String onRunEnd(TestProgram program, Class<? extends QuartzCommand> type,
            Consumer<JobExecutionException> consumer) throws SchedulerException {
        String name = "job-run-" + UUID.randomUUID();
        program.bean(Scheduler.class).getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
                if (type.isAssignableFrom(context.getJobDetail().getJobClass())) {
                    consumer.accept(jobException);
                }
            }
        });
        return name;
    }
}
