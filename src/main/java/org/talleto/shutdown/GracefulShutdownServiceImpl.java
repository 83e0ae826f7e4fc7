/*
 * Blocks a caller until every GracefulShutdownAware bean reports it can be shut down, or until a
 * configured timeout passes. The first caller puts a latch in a shared map and starts a polling
 * task on a single daemon thread. Callers that arrive while that latch is in the map find it and
 * wait on the same latch. The task counts the latch down when it ends, and each call removes the
 * map entry on exit, so a later call starts a fresh poll.
 */
package org.talleto.shutdown;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.api.request.GracefulShutdownAware;
import org.talleto.common.ConstantValues;
import org.talleto.concurrent.ArtifactoryExecutorFactory;
import org.talleto.concurrent.ThreadPoolConfig;
import org.springframework.stereotype.Service;

import static java.util.function.Predicate.not;

@Slf4j
@Service
public class GracefulShutdownServiceImpl implements GracefulShutdownService {

    private static final String THREAD_NAME = "graceful-shutdown-thread";
    private static final String LATCH_KEY = "latch";
    /**
     * Pause between polls while any bean is still busy; used by the public constructor.
     */
    private static final long DEFAULT_DELAY = 1000L;
    // extra wait before and after checking the busy beans
    private static final long ADDITIONAL_DELAY_MILLIS = 5000L;

    private final long delay;
    /**
     * Maximum milliseconds a caller waits on the latch; the poll sleeps 5000 ms before its first
     * check and again after the last, so a timeout under 10000 ms runs out before a normal finish.
     */
    private final long timeout;

    /**
     * Holds at most one latch, under LATCH_KEY, shared by callers whose waits overlap.
     */
    private final Map<String, CountDownLatch> latchHolder;
    private final ExecutorService executorService;
    private final Supplier<Collection<GracefulShutdownAware>> beansSupplier;

    /**
     * Beans are looked up from the application context only when a poll starts, while the timeout
     * is read from configuration at construction.
     */
    public GracefulShutdownServiceImpl() {
        this(() -> ContextHelper.get().beansForType(GracefulShutdownAware.class).values(),
                DEFAULT_DELAY,
                ConstantValues.gracefulShutdownMaxRequestDurationMillis.getLong());
    }

    /**
     * Package-private constructor that lets tests supply their own beans, poll delay and timeout.
     */
    GracefulShutdownServiceImpl(Supplier<Collection<GracefulShutdownAware>> beansSupplier, long delay, long timeout) {
        this.beansSupplier = beansSupplier;
        this.latchHolder = new ConcurrentHashMap<>();
        this.delay = delay;
        this.timeout = timeout;

        // One worker thread with a queue of one task; the daemon flag keeps this thread from
        // holding the JVM open.
        ThreadPoolConfig config = ThreadPoolConfig.builder()
                .corePoolSize(1)
                .maxThreads(1)
                .keepAliveTimeout(0L)
                .keepAliveTimeoutTimeUnit(TimeUnit.SECONDS)
                .daemon(true)
                .queue(new LinkedBlockingDeque<>(1))
                .threadNameFormat(THREAD_NAME)
                .build();

        this.executorService = ArtifactoryExecutorFactory.newClassicThreadPool(config, null, false);
    }

    @Override
    public Result waitProcessesCompletion() {
        try {
            // ConcurrentHashMap.computeIfAbsent runs startWaiting at most once while the key is
            // absent, so overlapping calls share one latch instead of each scheduling a poll.
            CountDownLatch latch = latchHolder.computeIfAbsent(LATCH_KEY, s -> startWaiting());
            boolean completed = latch.await(timeout, TimeUnit.MILLISECONDS);
            return completed ? Result.COMPLETED : Result.TIMEOUT;
        } catch (InterruptedException e) {
            logException(e);
            // Restores the interrupt flag that await cleared, so code further up the stack can
            // still see it.
            Thread.currentThread().interrupt();
            return Result.ERROR;
        } catch (Exception e) {
            logException(e);
            return Result.ERROR;
        } finally {
            // Removing the entry even after a timeout or error lets the next call create a new
            // latch and start a new poll.
            latchHolder.remove(LATCH_KEY);
        }
    }

    private CountDownLatch startWaiting() {
        CountDownLatch latch = new CountDownLatch(1);
        Runnable runnable = createBeanTester(latch);
        executorService.execute(runnable);
        return latch;
    }

    /**
     * The bean collection is fetched once per run, so beans registered later are not polled; each
     * loop pass asks every fetched bean whether it can be shut down.
     */
    private Runnable createBeanTester(CountDownLatch latch) {
        return () -> {
            log.info("{} started", THREAD_NAME);
            Collection<GracefulShutdownAware> beans = beansSupplier.get();
            try {
                Thread.sleep(ADDITIONAL_DELAY_MILLIS);
                while (true) {
                    List<GracefulShutdownAware> busyBeans = beans.stream()
                            .filter(not(GracefulShutdownAware::canBeShutdown))
                            .toList();
                    int busyBeansCount = busyBeans.size();
                    log.info("Busy beans count {}", busyBeansCount);
                    // Example: with two busy beans and a 1000 ms delay, the loop checks once a
                    // second until both report ready, then waits 5000 ms more before releasing the
                    // waiters.
                    if (busyBeansCount == 0) {
                        Thread.sleep(ADDITIONAL_DELAY_MILLIS);
                        log.info("{} completed", THREAD_NAME);
                        return;
                    } else {
                        Thread.sleep(delay);
                    }
                }
            } catch (InterruptedException e) {
                logException(e);
                Thread.currentThread().interrupt();
            } finally {
                // Counting down in finally releases waiters whether polling ends normally, by
                // interruption or by an unchecked exception thrown from a bean.
                latch.countDown();
            }
        };
    }

    private void logException(Exception e) {
        log.error("{} finished with exception {}", THREAD_NAME, e.getMessage(), e);
    }

}
