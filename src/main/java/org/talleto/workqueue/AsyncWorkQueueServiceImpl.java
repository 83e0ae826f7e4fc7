package org.talleto.workqueue;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.annotation.PreDestroy;
import jakarta.validation.constraints.NotNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.talleto.async.AsyncCustomExecutorInfo;
import org.talleto.async.AsyncExecutor;
import org.talleto.async.CustomExecutor;
import org.talleto.mbean.MBeanRegistrationService;
import org.talleto.workqueue.mbean.WorkQueueWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Impl of {@link AsyncWorkQueueService}
 */
public class AsyncWorkQueueServiceImpl implements AsyncWorkQueueService {
    private static final Logger log = LoggerFactory.getLogger(AsyncWorkQueueServiceImpl.class);

    /**
     * Queues are created lazily by any caller and removed by the cleanup job, so this map must be
     * concurrent. workQueueInfos is written only in the constructor and only read afterwards.
     */
    private final ConcurrentHashMap<String, WorkQueue<WorkItem>> workQueues = new ConcurrentHashMap<>();
    private final Map<String, WorkQueueInfo> workQueueInfos = new HashMap<>();
    private final MBeanRegistrationService mBeanRegistrationService;
    private final AsyncExecutor defaultExecutor;
    private final int maxExecTimeSec;
    private final int maxWaitForWorkItemSec;
    private final List<RemoveWorkQueuePredicate> removeWorkQueuePredicates;
    private final ScheduledExecutorService workQueueJobScheduler;
    private final int workQueueJobIntervalSec;
    private final WorkQueueSessionService workQueueSessionService;
    private final boolean startCleanupJob;
    private ScheduledFuture<?> workQueueJob;
    private List<WorkQueueCustomizer<?>> workQueueCustomizers;

    public AsyncWorkQueueServiceImpl(WorkQueueSessionService workQueueSessionService,
            @NotNull List<WorkQueueInfo> workQueueInfos,
                                        @Nonnull AsyncExecutor defaultExecutor,
                                        @Nullable List<RemoveWorkQueuePredicate> removeWorkQueuePredicates,
                                        @Nonnull MBeanRegistrationService mBeanRegistrationService,
                                        int maxExecTimeSec, int maxWaitForWorkItemSec,
                                        int workQueueJobIntervalSec, List<WorkQueueCustomizer<?>> workQueueCustomizers,
                                        boolean startCleanupJob) {
        this.workQueueSessionService = workQueueSessionService;
        this.startCleanupJob=startCleanupJob;
        // A repeated name fails construction rather than letting the later info silently replace
        // the earlier one.
        workQueueInfos.forEach(workQueueInfo -> {
            if (this.workQueueInfos.containsKey(workQueueInfo.getName())) {
                throw new IllegalArgumentException("None unique work queue name: " + workQueueInfo.getName());
            }
            this.workQueueInfos.put(workQueueInfo.getName(), workQueueInfo);
        });
        this.defaultExecutor = defaultExecutor;
        this.removeWorkQueuePredicates = removeWorkQueuePredicates;
        this.mBeanRegistrationService = mBeanRegistrationService;
        this.maxExecTimeSec = maxExecTimeSec;
        this.maxWaitForWorkItemSec = maxWaitForWorkItemSec;
        this.workQueueJobIntervalSec = workQueueJobIntervalSec;
        // A single daemon thread is created only for a positive interval, so it never keeps the
        // JVM alive.
        if (workQueueJobIntervalSec > 0) {
            this.workQueueJobScheduler = Executors.newScheduledThreadPool(1,
                    new ThreadFactoryBuilder().setDaemon(true).setNameFormat("WorkQueueJob").build());
        } else {
            this.workQueueJobScheduler = null;
        }
        this.workQueueCustomizers = workQueueCustomizers;
    }

    /**
     * Schedules a work queue cleanup job if it wasn't already running
     *
     * @param decorator Decorate in executable, if needed, before submitting to the scheduler
     * @throws RuntimeException if not configured or already running
     */
    @Override
    public void scheduleWorkQueueCleanupJob(WorkQueueJobDecorator decorator) {
        // Holding the lock means two concurrent callers cannot both pass the null check and
        // schedule the job twice.
        synchronized (this) {
            if (workQueueJobScheduler == null) {
                throw new RuntimeException("WorkQueueJob was not configured");
            }
            if (workQueueJob != null) {
                throw new RuntimeException("WorkQueueJob is already running");
            }
            // When startCleanupJob is false this returns without scheduling or throwing, and
            // workQueueJob stays null. With fixed delay, an interval of 60 runs the first clean
            // after 60s, and each later run 60s after the previous one ends.
            if (this.startCleanupJob) {
                workQueueJob = workQueueJobScheduler.scheduleWithFixedDelay(decorator.decorate(this::clean),
                        workQueueJobIntervalSec, workQueueJobIntervalSec, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Executes task on a new or existing queue.
     *
     * @param workQueueName Name of the descriptor for the work queue to allocate for the work item
     * @param workItem      The work item to use for the given queue
     * @param runnable      The job to run. If a previous runnable with the same key exists and isn't done free to
     *                      replace
     * @param wait4Done     If true, return only after work is done.
     */
    @Override
    public void execute(@NotNull String workQueueName, @NotNull WorkItem workItem, @NotNull Runnable runnable,
                        Boolean wait4Done) {
        execute(workQueueName, workItem, runnable, wait4Done, false, false);
    }


    /**
     * Executes task on a new or existing queue without waiting for it to be done.
     *
     * @param workQueueName    Name of the descriptor for the work queue to allocate for the work item
     * @param workItem         The work item to use for the given queue
     * @param runnable         The job to run. If a previous runnable with the same key exists and isn't done free
     *                         to replace
     * @param delayAfterCommit Submit the task only after the *surrounding database transaction* succeeds
     */
    public void execute(@NotNull String workQueueName, @NotNull WorkItem workItem, @NotNull Runnable runnable,
                        boolean delayAfterCommit, boolean failIfNoSession) {
        execute(workQueueName, workItem, runnable, false, delayAfterCommit, failIfNoSession);
    }

    /**
     * Executes task on a new or existing queue.
     *
     * @param workQueueName Name of the descriptor for the work queue to allocate for the work item
     * @param workItem      The work item to use for the given queue
     * @param runnable      The job to run. If a previous runnable with the same key exists and isn't done free to
     *                      replace
     * @param wait4Done     If true, return only after work is done.
     */
    @Override
    public void execute(@NotNull String workQueueName, @NotNull WorkItem workItem, @NotNull Runnable runnable,
                        boolean wait4Done, boolean delayAfterCommit, boolean failIfNoSession) {
        Preconditions.checkArgument(workQueueName != null, "workQueueName should not be null");
        Preconditions.checkArgument(workItem != null, "workItem should not be null");
        Preconditions.checkArgument(runnable != null, "runnable should not be null");
        WorkQueue<WorkItem> workQueue = getWorkQueue(workQueueName);
        if (workQueue == null) {
            throw new IllegalArgumentException("No work queue for name: " + workQueueName);
        }

        // Registration is attempted only when delayAfterCommit is set. If it succeeds, the work
        // runs later from the session callback and this call returns at once, even with wait4Done.
        // Otherwise the work runs now, unless a session was required.
        if (!(delayAfterCommit && workQueueSessionService.register(
                () -> executeAndWaitIfNeeded(workItem, runnable, wait4Done, workQueue)))) {
            if (delayAfterCommit && failIfNoSession) {
                throw new WorkQueueException(
                    "Session is required but does not exist: " + workQueueName + ", " + workItem.getUniqueKey()
                );
            }
            executeAndWaitIfNeeded(workItem, runnable, wait4Done, workQueue);
        }
    }

    private void executeAndWaitIfNeeded(@NotNull WorkItem workItem, @NotNull Runnable runnable, boolean wait4Done,
                                        WorkQueue<WorkItem> workQueue) {
        // If the queue does not accept the item, there is nothing to wait for.
        if (!workQueue.execute(workItem, runnable)) {
            return;
        }
        if (wait4Done) {
            workQueue.waitForItemDone(workItem);
        }
    }

    /**
     * Stops all known queues.
     */
    @Override
    public void closeAllQueues() {
        // Queues are stopped independently: one failure is logged and the remaining queues are
        // still stopped.
        for (Map.Entry<String, WorkQueue<WorkItem>> queueEntry : workQueues.entrySet()) {
            WorkQueue<WorkItem> workQueue = queueEntry.getValue();
            try {
                workQueue.stopQueue();
            } catch (Exception e) {
                log.error("Failed to close queue " + queueEntry.getKey(), e);
            }
        }
    }

    @Override
    public int getEstimatedPendingTasksSize(String workQueueName) {
        // Only existing queues are consulted, looked up by the plain name rather than a custom
        // key, and no queue is created here.
        WorkQueue<WorkItem> workQueue = workQueues.get(workQueueName);
        if (workQueue != null) {
            return workQueue.getQueueSize();
        }
        throw new IllegalArgumentException("No work queue matches name '" + workQueueName + "'");
    }


    /**
     * Gets or creates and returns the work queue for a given name, using the registered work queue info.
     * <p/>
     * Throws if no work queue info is registered for the given name.
     *
     * @param name The name of the work queue
     */
    @NotNull
    public WorkQueue<WorkItem> getWorkQueue(String name) {
        WorkQueueInfo info = workQueueInfos.get(name);
        if (info == null) {
            throw new IllegalArgumentException("No info for work queue name: " + name);
        }

        // Under a custom executor the key is derived from the name, so one info can back several
        // queues, one per key.
        String key = CustomExecutor.get() == null ? name : CustomExecutor.get().getCustomKey().apply(name);
        // computeIfAbsent builds and registers each key's queue at most once. An MBean
        // registration failure is only logged, and the queue is still kept.
        return workQueues.computeIfAbsent(key,
                k -> {
                    WorkQueue<WorkItem> workQueue = createWorkQueue(info, k);
                    try {
                        WorkQueueWrapper wrapper = new WorkQueueWrapper(workQueue);
                        mBeanRegistrationService.register(wrapper, "Work Queue", workQueue.getKey());
                    } catch (Exception e) {
                        log.error("Failed to create/register mbean for work queue: {}", workQueue.getKey(), e);
                    }
                    return workQueue;
                });
    }

    public Map<String, WorkQueue<WorkItem>> getExistingWorkQueues() {
        // This returns the live map, not a copy.
        return workQueues;
    }

    @PreDestroy
    public void destroy() {
        // The scheduler is stopped first so a cleanup run cannot remove queues while they are
        // being closed. The wait is capped at 5 seconds.
        if (workQueueJobScheduler != null) {
            workQueueJobScheduler.shutdown();
            try {
                if (!workQueueJobScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    log.warn("Work queue job await termination ended unsuccessfully");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still goes on to close the queues.
                Thread.currentThread().interrupt();
            }
        }
        closeAllQueues();
    }

    /**
     * Performs: 1. Removal of work queues 2. Execute stuck items
     */
    public void clean() {
        // Catching everything keeps the fixed-delay schedule alive, because an exception escaping
        // a scheduled task cancels all its later runs.
        try {
            removeWorkQueues();
            executeStuckItems();
        } catch (Exception e) {
            log.error("An error occurred while running WorkQueueJob: {}", e.getMessage(), e);
        }
    }

    @NotNull
    private WorkQueue<WorkItem> createWorkQueue(WorkQueueInfo info, String key) {
        // The same CustomExecutor that chose the key also supplies the executor.
        AsyncExecutor executor = CustomExecutor.get() != null ?
                CustomExecutor.get().getExecutor() :
                defaultExecutor;

        WorkQueue workQueue = createWorkQueue(info, key, executor);

        // Customizers are applied in list order, each receiving the result of the previous one.
        for (WorkQueueCustomizer<?> workQueueCustomizer : workQueueCustomizers){
            workQueue = workQueueCustomizer.customizeWorkQueue(workQueue);
        }

        return workQueue;
    }

    @NotNull
    @VisibleForTesting
    protected WorkQueueImpl<WorkItem> createWorkQueue(WorkQueueInfo info, String key, AsyncExecutor executor) {
        // A per-info wait, when set, overrides the service-wide default.
        int queueMaxWait = info.getMaxWaitForWorkItemSec() == null ? maxWaitForWorkItemSec :
                info.getMaxWaitForWorkItemSec();
        return new WorkQueueImpl<>(key, getWorkers(CustomExecutor.get(), info), executor,
                info.getConflictsGuardProvider().get(key, info), maxExecTimeSec, queueMaxWait);
    }

    @VisibleForTesting
    void removeWorkQueues() {
        if (removeWorkQueuePredicates != null && !removeWorkQueuePredicates.isEmpty()) {
            // The first matching predicate is enough. The MBean is unregistered before the entry
            // leaves the map.
            workQueues.entrySet().removeIf(entry -> {
                for (RemoveWorkQueuePredicate removeWorkQueuePredicate : removeWorkQueuePredicates) {
                    if (removeWorkQueuePredicate.test(entry.getValue().getKey())) {
                        mBeanRegistrationService.unregister("Work Queue", entry.getValue().getKey());
                        log.info("Removing WorkQueue {}", entry.getValue().getKey());
                        return true;
                    }
                }
                return false;
            });
        }
    }

    @VisibleForTesting
    void executeStuckItems() {
        workQueues.values().forEach(queue -> {
            // Queues that still hold items are given another run.
            if (queue.getQueueSize() > 0) {
                log.info("Executing {} stuck tasks: {}", queue.getKey(), queue.getQueueSize());
                queue.execute();
            }
        });
    }


    /**
     * A non-null worker count from the custom executor wins; otherwise the info's thread limit
     * applies.
     */
    private int getWorkers(AsyncCustomExecutorInfo customExecutor, WorkQueueInfo info) {
        if (customExecutor != null && customExecutor.getWorkQueueWorkers().get() != null) {
            return customExecutor.getWorkQueueWorkers().get();
        } else {
            return info.getMaxNumberOfThreads();
        }
    }
}
