/*
 * Starts one test program for the whole class, fetches the Probe bean by its interface, and checks
 * how each Async setting changes where, as whom and when its methods run. Every ProbeBean method
 * adds a Call to the static calls queue recording its label, its thread and the authentication on
 * that thread, so a test calls a method and then polls the queue to see the result. The security
 * context and the queue are cleared after each test so nothing carries into the next one.
 * ProbeQueue registers the work queue that Probe.work names.
 */
package org.talleto.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jakarta.annotation.Nonnull;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.security.SystemAuthenticationToken;
import org.talleto.storage.fs.service.VfsService;
import org.talleto.test.TestProgram;
import org.talleto.workqueue.WorkItem;
import org.talleto.workqueue.WorkQueueInfo;

/**
 * {@link Async} methods of a bean of the started program run off the caller's thread, as the caller or as the
 * system user, after the transaction commits where they say so, and on their work queue.
 */
class AsyncAnnotationPostProcessorTest {
    /**
     * The same constant names the queue both in the annotation on Probe.work and in the
     * WorkQueueInfo bean, which is how the method finds the registered queue; annotation values
     * must be compile-time constants.
     */
    static final String QUEUE = "Async Test Queue";
    /**
     * Written from the bean's threads and read from the test thread; poll with a timeout waits for
     * an asynchronous call to arrive instead of racing it.
     */
    static final BlockingQueue<Call> calls = new LinkedBlockingQueue<>();

    /**
     * A static TempDir gives one home directory for the whole class, matching the single program
     * started in start.
     */
    @TempDir
    static File homeDir;
    static TestProgram program;
    static Probe probe;

    /**
     * thread is compared with the test thread to tell whether a call ran elsewhere; authentication
     * is whatever the security context held on the thread that ran the body.
     */
    record Call(String label, Thread thread, Authentication authentication) {
    }

    interface Probe {
        @Async
        void call(String label);

        @Async(authenticateAsSystem = true)
        void callAsSystem(String label);

        @Async(delayUntilAfterCommit = true)
        void callAfterCommit(String label);

        @Async(workQueue = @WorkQueueConfig(name = QUEUE, blockUntilFinished = true))
        void work(Item item, CountDownLatch release) throws InterruptedException;

        /**
         * Not annotated, so it is the control case that must run on the caller's thread.
         */
        void direct(String label);
    }

    static class Item extends WorkItem {
        final String key;

        Item(String key) {
            this.key = key;
        }

        @Override
        @Nonnull
        public String getUniqueKey() {
            return key;
        }
    }

    @Component
    static class ProbeBean implements Probe {
        @Override
        public void call(String label) {
            record(label);
        }

        @Override
        public void callAsSystem(String label) {
            record(label);
        }

        @Override
        public void callAfterCommit(String label) {
            record(label);
        }

        @Override
        public void work(Item item, CountDownLatch release) throws InterruptedException {
            // Waits at most 10 seconds, so the record is made only after the releaser counts down
            // or the wait times out.
            release.await(10, TimeUnit.SECONDS);
            record(item.key);
        }

        @Override
        public void direct(String label) {
            record(label);
        }

        /**
         * Reads the authentication at the moment the body runs, so it captures what the
         * asynchronous call set up on its thread, not what the caller had.
         */
        private static void record(String label) {
            calls.add(new Call(label, Thread.currentThread(), SecurityContextHolder.getContext().getAuthentication()));
        }
    }

    @Configuration
    static class ProbeQueue {
        @Bean
        WorkQueueInfo asyncTestQueueInfo(AddonsManager addonsManager) {
            // The lambda resolves the HaAddon each time it is invoked for a key and hands back
            // that addon's conflicts guard for the key.
            return new WorkQueueInfo(2, QUEUE, (key, info) -> addonsManager.addonByType(HaAddon.class).getConflictsGuard(key));
        }
    }

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir);
        probe = program.bean(Probe.class);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @AfterEach
    void clear() {
        // The first test sets a caller on the test thread; without clearing it, later tests would
        // still run as that user.
        SecurityContextHolder.clearContext();
        calls.clear();
    }

    @Test
    void runsOffTheCallersThreadAsTheCaller() throws InterruptedException {
        Authentication caller = new TestingAuthenticationToken("tester", "", "ROLE_USER");
        SecurityContextHolder.getContext().setAuthentication(caller);
        // The call returns before the body runs, so the record is awaited with a 10-second timeout
        // rather than read at once.
        probe.call("plain");
        Call call = calls.poll(10, TimeUnit.SECONDS);
        assertNotNull(call);
        assertNotEquals(Thread.currentThread(), call.thread());
        assertEquals(caller, call.authentication());

        probe.callAsSystem("system");
        assertInstanceOf(SystemAuthenticationToken.class, calls.poll(10, TimeUnit.SECONDS).authentication());

        probe.direct("direct");
        // direct runs synchronously, so by the time it returns its record is already queued and a
        // poll without a timeout finds it.
        assertEquals(Thread.currentThread(), calls.poll().thread());
    }

    @Test
    void afterCommitRunsOnlyWhenTheTransactionOrStorageSessionCommits() throws Exception {
        TransactionTemplate tx = new TransactionTemplate(program.bean(PlatformTransactionManager.class));
        tx.executeWithoutResult(status -> {
            probe.callAfterCommit("committed");
            // 300 ms gives an early, wrongly undelayed call time to record before the peek checks
            // that nothing ran yet.
            sleep();
            assertNull(calls.peek(), "ran before the commit");
        });
        assertEquals("committed", calls.poll(10, TimeUnit.SECONDS).label());

        // The exception thrown in the callback makes TransactionTemplate roll back and rethrow it,
        // which assertThrows then catches.
        assertThrows(IllegalStateException.class, () -> tx.executeWithoutResult(status -> {
            probe.callAfterCommit("rolled back");
            throw new IllegalStateException("roll back");
        }));
        // Waits so that a call wrongly released by the rollback would have time to show up.
        sleep();
        assertNull(calls.peek(), "ran after a rollback");

        VfsService storage = program.bean(VfsService.class);
        storage.runInSession(() -> {
            probe.callAfterCommit("session committed");
            sleep();
            assertNull(calls.peek(), "ran before the storage session committed");
            return null;
        });
        assertEquals("session committed", calls.poll(10, TimeUnit.SECONDS).label());
        assertThrows(IllegalStateException.class, () -> storage.runInSession(() -> {
            probe.callAfterCommit("session rolled back");
            throw new IllegalStateException("roll back");
        }));
        sleep();
        assertNull(calls.peek(), "ran after the storage session rolled back");

        // With no transaction or storage session open, the delayed call is not held back and still
        // runs.
        probe.callAfterCommit("no transaction");
        assertEquals("no transaction", calls.poll(10, TimeUnit.SECONDS).label());
    }

    @Test
    void workQueueMethodRunsItsItemOnTheQueueAndTheCallerWaits() throws InterruptedException {
        CountDownLatch release = new CountDownLatch(1);
        // The releaser counts the latch down after about 300 ms while the test thread is blocked
        // inside work.
        Thread releaser = new Thread(() -> {
            sleep();
            release.countDown();
        });
        releaser.start();
        probe.work(new Item("item-1"), release);
        // No timeout here: with blockUntilFinished, work returns only after the item has run, so
        // the record must already be queued.
        Call call = calls.poll();
        assertNotNull(call, "the caller did not wait for the item");
        assertNotEquals(Thread.currentThread(), call.thread());
        // A count of zero shows the releaser had counted down by the time work returned.
        assertEquals(0, release.getCount());
    }

    /**
     * Restores the interrupt flag instead of throwing, so callers, including lambdas, need no
     * throws clause.
     */
    private static void sleep() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
