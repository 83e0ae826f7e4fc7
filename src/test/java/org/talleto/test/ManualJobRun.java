package org.talleto.test;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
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
        String name = "manual-run-" + UUID.randomUUID();
        Scheduler scheduler = program.bean(Scheduler.class);
        scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
                if (context.getJobDetail().getJobClass() == type) {
                    done.complete(jobException);
                }
            }
        });
        try {
            QuartzTask task = (QuartzTask) TaskUtils.createManualTask(type, 0);
            attributes.forEach(task::addAttribute);
            taskService.startTask(task, false);
            return done.get(2, TimeUnit.MINUTES);
        } finally {
            scheduler.getListenerManager().removeJobListener(name);
        }
    }

    /**
     * Waits, run after run of the job on its own schedule, until the condition holds when one of them has ended (or
     * holds already). However busy the machine is, it fails only when no run of the job ends within two minutes.
     */
    public static void awaitRuns(TestProgram program, Class<? extends QuartzCommand> type, Callable<Boolean> condition)
            throws Exception {
        Semaphore ended = new Semaphore(0);
        String name = "await-runs-" + UUID.randomUUID();
        Scheduler scheduler = program.bean(Scheduler.class);
        scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
                if (type.isAssignableFrom(context.getJobDetail().getJobClass())) {
                    ended.release();
                }
            }
        });
        try {
            while (!condition.call()) {
                if (!ended.tryAcquire(2, TimeUnit.MINUTES)) {
                    throw new AssertionError("No run of " + type.getSimpleName() + " ended within two minutes");
                }
            }
        } finally {
            scheduler.getListenerManager().removeJobListener(name);
        }
    }
}
