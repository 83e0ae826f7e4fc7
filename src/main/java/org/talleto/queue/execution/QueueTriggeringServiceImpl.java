/*
 * Decides when persistent queues get triggered and runs each trigger as an asynchronous work item.
 * A repeating PersistentQueueTriggerJob calls triggerQueuesByTime, which picks registered queues
 * by time since their last trigger and by their error state. The other public trigger methods fire
 * matching queues directly. Every path goes through scheduleAsyncQueueTrigger into triggerQueue,
 * which keeps triggering a queue while it reports finished results and records per-queue trigger
 * times in the shared lastTriggeredTime map.
 */
package org.talleto.queue.execution;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.config.CentralConfigKey;
import org.talleto.event.queue.QueueConfiguration;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueTriggeringService;
import org.talleto.queue.error.PersistentQueueErrorService;
import org.talleto.queue.register.PersistentQueueRegistrationService;
import org.talleto.queue.register.RepoAndCursor;
import org.talleto.queue.services.PersistentQueue;
import org.talleto.queue.services.PersistentQueue.TriggerResult;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.spring.Reloadable;
import org.jfrog.common.ClockUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@Reloadable(beanClass = QueueTriggeringInternalService.class,
        initAfter = {TaskService.class, InternalRepositoryService.class},
        listenOn = CentralConfigKey.none)
public class QueueTriggeringServiceImpl implements QueueTriggeringService, QueueTriggeringInternalService {

    // Maps a queue name to the epoch millis of its latest trigger pass. It is concurrent because
    // async triggerQueue calls write it while the periodic job reads it.
    private final Map<String, Long> lastTriggeredTime = Maps.newConcurrentMap();
    private final PersistentQueueRegistrationService queueRegistrationService;
    private final TaskService taskService;
    private final PersistentQueueErrorService errorService;

    public QueueTriggeringServiceImpl(PersistentQueueRegistrationService queueRegistrationService,
                                      TaskService taskService,
                                      PersistentQueueErrorService errorService) {
        this.queueRegistrationService = queueRegistrationService;
        this.taskService = taskService;
        this.errorService = errorService;
    }

    @Override
    public void init() {
        // The job runs at the smaller of the two intervals so the shorter error recheck can be
        // honoured. With 60 s and 10 s settings, it fires every 10000 ms.
        int triggerTime = Math.min(ConstantValues.persistentQueueCheckTriggerTimeSec.getInt(),
                ConstantValues.persistentQueueErrorsCheckTriggerTimeSec.getInt());
        log.debug("registering PersistentQueueTriggerJob to run every {} seconds", triggerTime);
        Task persistentQueueCheckTask = TaskUtils.createRepeatingTask(PersistentQueueTriggerJob.class,
                TimeUnit.SECONDS.toMillis(triggerTime), TimeUnit.SECONDS.toMillis(0));
        taskService.startTask(persistentQueueCheckTask, false);
    }

    @Override
    public void destroy() {
        // Cancels the repeating job registered in init.
        taskService.cancelTasks(PersistentQueueTriggerJob.class, true);
    }

    @Override
    public void triggerQueuesByTime() {
        // The holder lets the lambda fetch the erroneous queue set lazily, on the first queue that
        // falls into the error window, and reuse it for the remaining queues.
        AtomicReference<Set<RepoAndCursor>> errors = new AtomicReference<>();
        queueRegistrationService.getAllQueues().forEach(queue -> {
            // A queue with no recorded trigger counts from 0, so its elapsed time equals the
            // current epoch millis.
            long lastTriggerTime = lastTriggeredTime.getOrDefault(queue.getName(), 0L);
            long now = ClockUtils.epochMillis();
            long timePassedFromLastTriggerInMs = now - lastTriggerTime;
            if (timePassedFromLastTriggerInMs >= TimeUnit.SECONDS.toMillis(ConstantValues.persistentQueueCheckTriggerTimeSec.getLong())) {
                log.debug("Triggering queue {} by time", queue.getName());
                scheduleAsyncQueueTrigger(queue);
            } else if (timePassedFromLastTriggerInMs >= TimeUnit.SECONDS.toMillis(ConstantValues.persistentQueueErrorsCheckTriggerTimeSec.getLong())) {
                if (errors.get() == null) {
                    errors.set(errorService.getErroneousQueues());
                }
                if (errors.get().contains(new RepoAndCursor(queue.getRepoKey(), queue.getQueueConfiguration().getCursorType()))) {
                    log.debug("Triggering queue {} by time due to previous errors", queue.getName());
                    scheduleAsyncQueueTrigger(queue);
                }
            } else {
                log.debug("Queue {} was triggered recently, skipping", queue.getName());
            }
        });
    }

    @Override
    public void triggerQueues(String repoKey, QueueCursorType cursorType) {
        Collection<PersistentQueue> queues = queueRegistrationService.getQueues(repoKey, cursorType);
        // forEach would do nothing on an empty result, so this check only adds the warning.
        if (queues.isEmpty()) {
            log.warn("Cannot find any queue for repo {} and cursor {}", repoKey, cursorType);
            return;
        }
        queues.forEach(this::scheduleAsyncQueueTrigger);
    }

    @Override
    public void triggerQueues(Set<String> reposKey) {
        queueRegistrationService.getQueues(reposKey).forEach(this::scheduleAsyncQueueTrigger);
    }

    @Override
    public void triggerConstantQueues() {
        queueRegistrationService.getConstantQueues().forEach(this::scheduleAsyncQueueTrigger);
    }

    void scheduleAsyncQueueTrigger(PersistentQueue queue) {
        log.debug("Scheduling async queue triggering for: {}", queue.getName());
        QueueConfiguration configuration = queue.getQueueConfiguration();
        // The queue's configured decorator wraps the Runnable that submits the work item, and the
        // Runnable it returns is run at once. The submission goes through the bean from the
        // context, whose interface declares the @Async settings: run as system, wait until after
        // commit, and use the persistent queue triggering work queue.
        configuration.getTriggerDecorator().trigger(() -> getInternalMe().triggerQueue(new PersistentQueueTriggerWorkItem(queue))).run();
    }

    @Override
    public void triggerQueue(PersistentQueueTriggerWorkItem workItem) {
        // This is captured once before the loop, so the lease limit in shouldTriggerAgain measures
        // the whole run of repeated triggers, not a single pass.
        long triggerTime = ClockUtils.epochMillis();
        PersistentQueue queue = workItem.getQueue();
        String queueName = queue.getName();
        while (true) {
            // The time is updated before every pass, so triggerQueuesByTime sees a draining queue
            // as recently triggered.
            lastTriggeredTime.put(queueName, ClockUtils.epochMillis());
            log.debug("triggering queue {}", queue.getName());
            TriggerResult result = queue.trigger();
            boolean triggerAgain = shouldTriggerAgain(queue, triggerTime, result);
            if (!triggerAgain) {
                break;
            }
        }
    }

    // The loop continues only while results are FINISHED_ALL or FINISHED_WITH_HANDLED_ERROR and
    // the run stays within the max lease time. Example: with a 5 minute lease (300000 ms), a
    // FINISHED_ALL after 301000 ms schedules a fresh work item, which starts its own triggerTime,
    // and ends this loop.
    private boolean shouldTriggerAgain(PersistentQueue queue, long triggerTime, TriggerResult result) {
        boolean finishedAll = result.equals(TriggerResult.FINISHED_ALL);
        boolean finishedWithHandledError = result.equals(TriggerResult.FINISHED_WITH_HANDLED_ERROR);
        if (!finishedAll && !finishedWithHandledError) {
            log.debug("queue {} is not triggering again. result is {}", queue.getName(), result);
            return false;
        }
        long maxLockLeaseTime = TimeUnit.MINUTES.toMillis(ConstantValues.persistentQueueMaxLockLeaseTimeMinutes.getLong());
        long timePassedFromLockLease = ClockUtils.epochMillis() - triggerTime;
        boolean triggerTimePassedThreshold = timePassedFromLockLease > maxLockLeaseTime;
        if (!triggerTimePassedThreshold) {
            log.debug("queue {} is triggering again. result is {}", queue.getName(), result);
            return true;
        }
        // lock was held too long: re-schedule the trigger and stop the current loop
        scheduleAsyncQueueTrigger(queue);
        log.debug("queue {} trigger added to queue due to time. result is {}", queue.getName(), result);
        return false;
    }

    private QueueTriggeringInternalService getInternalMe() {
        return ContextHelper.get().beanForType(QueueTriggeringInternalService.class);
    }
}
