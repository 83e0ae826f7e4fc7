/*
 * Exercises the task service of one started program through small QuartzCommand jobs declared at
 * the bottom, each with its own job name and annotation flags. Jobs talk to the tests only through
 * static counters, latches and a stop flag. A test resets the fields it reads before it starts a
 * task and polls with awaitTrue. After each test every test job type is cancelled and every latch
 * and the stop flag are released, so a job still waiting cannot carry a lock, pause or conflict
 * into the next test.
 */
package org.talleto.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.talleto.concurrent.NonStandardLockCategory;
import org.talleto.storage.db.locks.service.MarkerDbLocksService;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.test.TestProgram;

/**
 * The task service of the started program: schedules, runs, cancels, locks and records tasks.
 */
class TaskServiceImplTest {
    /**
     * Lock category under which a cluster-singleton job takes its database lock; the tests use the
     * job's class name as the lock key.
     */
    private static final String CLUSTER_SINGLETON = NonStandardLockCategory.CLUSTER_SINGLETON.getName();

    @TempDir
    static File homeDir;
    static TestProgram program;
    static TaskService taskService;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir);
        taskService = program.bean(TaskService.class);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @AfterEach
    void cancelAll() {
        for (Class<? extends TaskCallback> type : List.of(CountingJob.class, BlockingJob.class,
                ClusterJob.class, MonitoredJob.class, PausableJob.class, PausingJob.class, GuardedJob.class)) {
            taskService.cancelTasks(type, false);
        }
        BlockingJob.release.countDown();
        PausingJob.release.countDown();
        ClusterJob.release.countDown();
        PausableJob.stop = true;
    }

    @Test
    void repeatingTaskFiresOnItsIntervalUntilCancelled() throws Exception {
        // The counter is static and shared by several tests, so it is zeroed before each use.
        CountingJob.runs.set(0);
        taskService.startTask(TaskUtils.createRepeatingTask(CountingJob.class, 200, 0), false);
        awaitTrue(() -> CountingJob.runs.get() >= 3);
        assertTrue(taskService.hasActiveTasks(task -> task.getType() == CountingJob.class));
        // Cancelling with true returns only once the task is no longer active, so the check just
        // after needs no polling.
        taskService.cancelTasks(CountingJob.class, true);
        assertFalse(taskService.hasActiveTasks(task -> task.getType() == CountingJob.class));
        int runs = CountingJob.runs.get();
        // The count taken after cancel must not grow over the next 600 ms, which shows no firing
        // is left scheduled.
        Thread.sleep(600);
        assertEquals(runs, CountingJob.runs.get());
    }

    @Test
    void manualTaskRunsOnceAndThenIsNoLongerActive() throws Exception {
        CountingJob.runs.set(0);
        taskService.startTask(TaskUtils.createManualTask(CountingJob.class, 0), false);
        // The manual task leaves the active set after its run. The extra sleep gives a second
        // firing time to show, and the count must still be 1.
        awaitTrue(() -> !taskService.hasActiveTasks(task -> task.getType() == CountingJob.class));
        Thread.sleep(300);
        assertEquals(1, CountingJob.runs.get());
    }

    @Test
    void singletonJobTakesOneActiveTaskOnly() {
        // A cron set in 2099 keeps this singleton task scheduled but idle, so a second start of
        // the same type is refused while it exists.
        taskService.startTask(TaskUtils.createCronTask(CountingJob.class, "0 0 0 1 1 ? 2099"), false);
        assertThrows(SingletonTaskAlreadyScheduledException.class,
                () -> taskService.startTask(TaskUtils.createManualTask(CountingJob.class, 0), false));
    }

    @Test
    void clusterSingletonRunsUnderItsLockAndCancelWaitsForTheRun() throws Exception {
        MarkerDbLocksService locks = program.bean(MarkerDbLocksService.class);
        String lockKey = ClusterJob.class.getName();
        // New latches each time because an earlier run may have counted the old ones down. The
        // fields are volatile, so the job thread sees the new ones.
        ClusterJob.started = new CountDownLatch(1);
        ClusterJob.release = new CountDownLatch(1);
        taskService.startTask(TaskUtils.createRepeatingTask(ClusterJob.class, 60_000, 0), false);
        assertTrue(ClusterJob.started.await(2, TimeUnit.MINUTES));
        // While the job waits in its latch, the lock for its class name is held under the
        // cluster-singleton category.
        assertTrue(locks.isLocked(CLUSTER_SINGLETON, lockKey));

        // Cancel runs on another thread because, with waiting on, it blocks until the job returns;
        // 300 ms later it must still be pending.
        CompletableFuture<Void> cancel = CompletableFuture.runAsync(
                () -> taskService.cancelTasks(ClusterJob.class, true));
        Thread.sleep(300);
        assertFalse(cancel.isDone(), "cancel returned while the run still goes on");
        ClusterJob.release.countDown();
        // Once released the job ends, cancel completes, and by then the lock is gone.
        cancel.get(10, TimeUnit.SECONDS);
        assertFalse(locks.isLocked(CLUSTER_SINGLETON, lockKey));
    }

    @Test
    void clusterSingletonDoesNotRunWhileAnotherServerHoldsItsLock() throws Exception {
        MarkerDbLocksService locks = program.bean(MarkerDbLocksService.class);
        String lockKey = ClusterJob.class.getName();
        // Takes the lock as another server without waiting, so the job's own attempt finds it
        // held.
        assertTrue(locks.tryToLock(CLUSTER_SINGLETON, lockKey, "other-server", 0, TimeUnit.SECONDS));
        try {
            ClusterJob.started = new CountDownLatch(1);
            // A zero-count release means the job would not block if it ran anyway.
            ClusterJob.release = new CountDownLatch(0);
            taskService.startTask(TaskUtils.createManualTask(ClusterJob.class, 0), false);
            awaitTrue(() -> !taskService.hasActiveTasks(task -> task.getType() == ClusterJob.class));
            // The task left the active set but its started latch was never counted down, so the
            // run was skipped while the lock was held elsewhere.
            assertEquals(1, ClusterJob.started.getCount());
        } finally {
            // forceUnlock frees the lock whoever owns it, so later tests can take it.
            locks.forceUnlock(CLUSTER_SINGLETON, lockKey);
        }
    }

    @Test
    void monitoredTaskWritesAHistoryRowPerRun() throws Exception {
        MonitoredJob.runs.set(0);
        taskService.startTask(TaskUtils.createRepeatingTask(MonitoredJob.class, 300, 0), false);
        // The first run throws, so its row is FAILED with the exception text. Later runs complete
        // with a null message, which history renders as the text null.
        List<String> expected = List.of("FAILED first run fails", "COMPLETED null", "COMPLETED null");
        // Only the first three rows are compared, since more runs may be recorded before the
        // cancel.
        awaitTrue(() -> history(MonitoredJob.class).size() >= 3 &&
                history(MonitoredJob.class).subList(0, 3).equals(expected));
        taskService.cancelTasks(MonitoredJob.class, true);
    }

    @Test
    void jobPausesTheJobsItNamesWhileItRuns() throws Exception {
        PausableJob.loops.set(0);
        PausableJob.stop = false;
        taskService.startTask(TaskUtils.createManualTask(PausableJob.class, 0), false);
        // Waits for at least one loop so the pausable job is running when the pausing job starts.
        awaitTrue(() -> PausableJob.loops.get() > 0);
        PausingJob.started = new CountDownLatch(1);
        PausingJob.release = new CountDownLatch(1);
        taskService.startTask(TaskUtils.createManualTask(PausingJob.class, 0), false);
        assertTrue(PausingJob.started.await(2, TimeUnit.MINUTES));
        int loops = PausableJob.loops.get();
        // With PausingJob held in its latch, the loop counter must stand still for 300 ms.
        Thread.sleep(300);
        assertEquals(loops, PausableJob.loops.get(), "the paused job went on");
        PausingJob.release.countDown();
        // Releasing PausingJob ends it, and PausableJob resumes and counts on.
        awaitTrue(() -> PausableJob.loops.get() > loops);
        PausableJob.stop = true;
    }

    @Test
    void jobDoesNotRunBesideAJobItCannotRunWith() throws Exception {
        BlockingJob.started = new CountDownLatch(1);
        BlockingJob.release = new CountDownLatch(1);
        taskService.startTask(TaskUtils.createManualTask(BlockingJob.class, 0), false);
        assertTrue(BlockingJob.started.await(2, TimeUnit.MINUTES));
        GuardedJob.runs.set(0);
        // While BlockingJob runs, the guarded task leaves the active set without running.
        taskService.startTask(TaskUtils.createManualTask(GuardedJob.class, 0), false);
        awaitTrue(() -> !taskService.hasActiveTasks(task -> task.getType() == GuardedJob.class));
        assertEquals(0, GuardedJob.runs.get());
        BlockingJob.release.countDown();
        awaitTrue(() -> !taskService.hasActiveTasks(task -> task.getType() == BlockingJob.class));
        // With BlockingJob gone, the same start runs GuardedJob once.
        taskService.startTask(TaskUtils.createManualTask(GuardedJob.class, 0), false);
        awaitTrue(() -> GuardedJob.runs.get() == 1);
    }

    /**
     * Returns status and message for each run of a job type, in run id order. The task_type column
     * holds the class's simple name. A null message is joined as the text null.
     */
    private static List<String> history(Class<?> type) {
        List<String> rows = new ArrayList<>();
        try (ResultSet rs = program.bean(ArtifactoryJdbcHelper.class).executeSelectForSmallResults(
                "SELECT status, status_message FROM task_history WHERE task_type = ? ORDER BY run_id",
                type.getSimpleName())) {
            while (rs.next()) {
                rows.add(rs.getString(1) + " " + rs.getString(2));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    /**
     * Polls every 20 ms and fails the test once two minutes have passed.
     */
    private static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(20);
        }
    }

    /**
     * Singleton: the service refuses a second active task of this type.
     */
    @JobCommand(jobName = JobName.PRUNE, singleton = true)
    public static class CountingJob extends QuartzCommand {
        static final AtomicInteger runs = new AtomicInteger();

        @Override
        protected void onExecute(JobExecutionContext context) {
            runs.incrementAndGet();
        }
    }

    /**
     * Cluster singleton: a run takes the database lock keyed by the class name, and no run happens
     * while another server holds it.
     */
    @JobCommand(jobName = JobName.SHARDING_BALANCING, clusterSingleton = true)
    public static class ClusterJob extends QuartzCommand {
        static volatile CountDownLatch started = new CountDownLatch(1);
        static volatile CountDownLatch release = new CountDownLatch(0);

        @Override
        protected void onExecute(JobExecutionContext context) throws JobExecutionException {
            startAndWait(started, release);
        }
    }

    /**
     * Signals that the run began, then waits up to ten seconds for release. The timeout lets a job
     * end even if a test never releases it.
     */
    static void startAndWait(CountDownLatch started, CountDownLatch release) throws JobExecutionException {
        started.countDown();
        try {
            release.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new JobExecutionException(e);
        }
    }

    /**
     * Monitored: each run writes a row to task_history.
     */
    @JobCommand(jobName = JobName.NATIVE_DB_LOCKS_ACTIVATION, monitored = true)
    public static class MonitoredJob extends QuartzCommand {
        static final AtomicInteger runs = new AtomicInteger();

        @Override
        protected void onExecute(JobExecutionContext context) {
            // Only the first run after the test zeroes the counter fails, which gives the FAILED
            // row the history test expects.
            if (runs.incrementAndGet() == 1) {
                throw new IllegalStateException("first run fails");
            }
        }
    }

    @JobCommand(jobName = JobName.UPDATE_STORAGE_METRIC)
    public static class PausableJob extends QuartzCommand {
        static final AtomicInteger loops = new AtomicInteger();
        static volatile boolean stop;

        @Override
        protected void onExecute(JobExecutionContext context) throws JobExecutionException {
            // The 20 second deadline ends the loop even if stop is never set.
            long deadline = System.currentTimeMillis() + 20_000;
            // blockIfPausedAndShouldBreak holds the thread here while the task is paused, which
            // freezes the loop counter; a true result ends the run.
            while (!stop && System.currentTimeMillis() < deadline && !getActiveTask().blockIfPausedAndShouldBreak()) {
                loops.incrementAndGet();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new JobExecutionException(e);
                }
            }
        }
    }

    /**
     * With the PAUSE strategy, PausableJob is held paused, not cancelled, for as long as this job
     * runs, and it resumes afterwards.
     */
    @JobCommand(jobName = JobName.REPO_STATS_FLUSH,
            commandsToStop = @StopCommand(command = PausableJob.class, strategy = StopStrategy.PAUSE))
    public static class PausingJob extends QuartzCommand {
        static volatile CountDownLatch started = new CountDownLatch(1);
        static volatile CountDownLatch release = new CountDownLatch(0);

        @Override
        protected void onExecute(JobExecutionContext context) throws JobExecutionException {
            startAndWait(started, release);
        }
    }

    @JobCommand(jobName = JobName.REMOTE_REPLICATION)
    public static class BlockingJob extends QuartzCommand {
        static volatile CountDownLatch started = new CountDownLatch(1);
        static volatile CountDownLatch release = new CountDownLatch(0);

        @Override
        protected void onExecute(JobExecutionContext context) throws JobExecutionException {
            startAndWait(started, release);
        }
    }

    /**
     * With the IMPOSSIBLE strategy, this job is not run while BlockingJob runs, because
     * BlockingJob cannot be stopped for it.
     */
    @JobCommand(jobName = JobName.PROHIBITED_URLS,
            commandsToStop = @StopCommand(command = BlockingJob.class, strategy = StopStrategy.IMPOSSIBLE))
    public static class GuardedJob extends QuartzCommand {
        static final AtomicInteger runs = new AtomicInteger();

        @Override
        protected void onExecute(JobExecutionContext context) {
            runs.incrementAndGet();
        }
    }
}
