/*
 * Wraps work queues in a decorator that reports their state and task flow to a Micrometer
 * registry. customizeWorkQueue decides per queue whether to wrap; the wrapper registers three
 * gauges and three counters at construction, all tagged with the queue key, and passes every queue
 * operation straight to the inner queue. Only execute(item, runnable) adds behaviour: it counts
 * each submission and each rejection, and wraps the runnable so that, once a worker finishes it
 * (normally or by throwing), execution time, waiting time per item and the consumed count are
 * recorded.
 */
package org.talleto.workqueue;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.util.concurrent.TimeUnit;

import org.talleto.async.AsyncExecutor;
import org.talleto.spring.ConditionalOnProperties;
import org.talleto.spring.ConditionalOnProperty;
import org.talleto.util.ExceptionUtils;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperties({
        @ConditionalOnProperty(name = "artifactory.metrics.enabled", havingValue = "true"),
        @ConditionalOnProperty(name = "artifactory.metrics.workqueue.enabled", havingValue = "true", matchIfMissing = true)
})
public class WorkQueueMetricMonitorService<T extends WorkItem> implements WorkQueueCustomizer<T> {
    private final MeterRegistry meterRegistry;

    public WorkQueueMetricMonitorService(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }
    @Override
    public WorkQueue<T> customizeWorkQueue(WorkQueue<T> workQueue) {
        // Queues whose key starts with this prefix are returned as they are, so no meters are
        // registered for them.
        if (workQueue.getKey().startsWith("Persistent Queue Triggering Federated")) {
            return workQueue;
        }
        // Queues with zero or fewer workers are also left unwrapped, so the active-worker gauge is
        // only built for queues that have workers.
        if (workQueue.getMaxNumberOfWorkers() <= 0) {
            return workQueue;
        }
        return new MonitorWorkQueue<>(workQueue, meterRegistry);
    }

    private static class MonitorWorkQueue<T extends WorkItem> implements WorkQueue<T> {
        private final WorkQueue<T> workQueue;
        private final Counter publishedCounter;
        private final Counter ignoredTaskCounter;
        private final Counter consumedCounter;
        private final MeterRegistry meterRegistry;

        public MonitorWorkQueue(WorkQueue<T> workQueue, MeterRegistry meterRegistry) {
            this.workQueue = workQueue;
            // Every meter carries the tag name=key, so wrappers built for two queues with the same
            // key share one set of meters in the registry.
            Gauge.builder("workqueue.pending.size", this::getQueueSize)
                    .description("The total count of tasks in the pending queue")
                    .tag("name", workQueue.getKey())
                    .register(meterRegistry);
            Gauge.builder("workqueue.max.workers", this::getMaxNumberOfWorkers)
                    .description("The total number of workers assigned to the queue")
                    .tag("name", workQueue.getKey())
                    .register(meterRegistry);
            Gauge.builder("workqueue.active.workers", this::getNumberOfActiveWorkers)
                    .description("The current count of active workers")
                    .tag("name", workQueue.getKey())
                    .register(meterRegistry);
            this.publishedCounter = Counter.builder("workqueue.tasks.published")
                    .description("The count of tasks published to the queue")
                    .tag("name", workQueue.getKey())
                    .register(meterRegistry);
            this.ignoredTaskCounter = Counter.builder("workqueue.tasks.ignored")
                    .description("Count of tasks rejected by the queue")
                    .tag("name", workQueue.getKey())
                    .register(meterRegistry);
            this.consumedCounter = Counter.builder("workqueue.tasks.consumed")
                    .description("Count of tasks consumed from the queue")
                    .tag("name", workQueue.getKey())
                    .register(meterRegistry);
            this.meterRegistry = meterRegistry;
        }

        @Override
        public boolean offerWork(T workItem, Runnable runnable) {
            return workQueue.offerWork(workItem, runnable);
        }

        @Override
        public int availablePermits() {
            return workQueue.availablePermits();
        }

        @Override
        public void stopQueue() {
            workQueue.stopQueue();
        }

        @Override
        public String getKey() {
            return workQueue.getKey();
        }

        @Override
        public void waitForItemDone(T workItem) {
            workQueue.waitForItemDone(workItem);
        }

        @Override
        public int getQueueSize() {
            return workQueue.getQueueSize();
        }

        @Override
        public int getMaxNumberOfWorkers() {
            return workQueue.getMaxNumberOfWorkers();
        }

        @Override
        public void updateWorkers(int newWorkers) throws InterruptedException {
            workQueue.updateWorkers(newWorkers);
        }

        @Override
        public void execute() {
            workQueue.execute();
        }

        @Override
        public boolean execute(T workItem, @NotNull Runnable runnable) {
            // This lambda runs later on the worker thread, so the start time taken inside it marks
            // when the task left the queue, not when it was submitted.
            Runnable warrpedRunnable = () -> {
                Exception e = null;
                long removedFromQueue = System.currentTimeMillis();
                try {
                    runnable.run();
                } catch (Exception ex) {
                    // The exception is kept only so the timer can be tagged with it and is then
                    // rethrown unchanged; an Error is not caught here, so the finally block
                    // records it with e still null.
                    e = ex;
                    throw ex;
                } finally {
                    recordExecutionTime(System.currentTimeMillis() - removedFromQueue,
                            workItem.getIdenticalWorkItems().size(), workQueue.getKey(), e);
                    recordPendingTaskTime(workItem, removedFromQueue, workQueue.getKey());
                    // The consumed counter grows by the number of identical items bundled in this
                    // task, so a task holding 3 identical items adds 3, while published grows by 1
                    // per call.
                    consumedCounter.increment(workItem.getIdenticalWorkItems().size());
                }
            };
            // Counted before the inner queue is asked, so published includes tasks that are then
            // rejected; ignored counts that rejected subset.
            publishedCounter.increment();
            boolean executed = workQueue.execute(workItem, warrpedRunnable);
            if (!executed) {
                ignoredTaskCounter.increment();
            }
            return executed;
        }

        @Override
        @Nonnull
        public AsyncExecutor executor() {
            return workQueue.executor();
        }

        private int getNumberOfActiveWorkers() {
            // Workers in use are taken as the permits not currently available, e.g. 4 max workers
            // with 1 free permit gives 3 active.
            return getMaxNumberOfWorkers() - availablePermits();
        }

        /**
         * The batch size is reduced to three tag values to keep the number of timers small: 1 or
         * less gives "1", 2 to 5 gives "2-5", and 6 or more gives "6+". The timer is looked up by
         * name and tags on each call, and the registry returns the existing timer when one already
         * matches.
         */
        private void recordExecutionTime(long durationTime, int batchSize, String queueName, @Nullable Exception e) {
            String batchBucketSize = "1";
            if (batchSize >= 2 && batchSize <= 5) {
                batchBucketSize = "2-5";
            } else if (batchSize > 5) {
                batchBucketSize = "6+";
            }
            Timer.builder("workqueue.execution.duration")
                    .description("The queue's execution duration")
                    .tags("name", queueName,
                            "size", batchBucketSize,
                            "ex", ExceptionUtils.getErrorCause(e))
                    .register(meterRegistry)
                    .record(durationTime, TimeUnit.MILLISECONDS);
        }

        private void recordPendingTaskTime(T workItem, long removedFromQueue, String queueName) {
            for (WorkItem identicalWorkItem : workItem.getIdenticalWorkItems()) {
                // Each identical item gets its own waiting sample, equal to the task's start time
                // minus that item's enqueue time, e.g. added at 1000 ms and started at 1250 ms
                // records 250 ms.
                long durationTime = removedFromQueue - identicalWorkItem.getAddedToQueueTimestamp();
                Timer.builder("workqueue.pending.duration")
                        .description("The duration a task spent waiting in the queue")
                        .tags("name", queueName)
                        .register(meterRegistry)
                        .record(durationTime, TimeUnit.MILLISECONDS);
            }
        }
    }
}
