/*
 * Runs one persistent event queue for a repository. Each trigger reads the queue's stored cursor
 * marker, loads the events after it, and merges in stored errors that are due for a retry. It then
 * filters and reduces those events, groups them by aggregator keys (or by the repo key alone), and
 * runs the configured implementor once per group, either inline or on a shared executor. It then
 * passes the failures to the error service and moves the marker up to just before the lowest
 * failed event. The pause and shutdown flags gate each trigger, and every registered monitor is
 * notified at each stage.
 */
package org.talleto.queue.services;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.talleto.api.context.ContextHelper;
import org.talleto.concurrent.ArtifactoryExecutor;
import org.talleto.concurrent.ArtifactoryExecutorFactory;
import org.talleto.event.queue.QueueConfiguration;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueEventAggregatorConfig;
import org.talleto.event.queue.QueueEventFilter;
import org.talleto.event.queue.QueueEventImplementor;
import org.talleto.event.queue.QueueStatus;
import org.talleto.event.queue.QueueTriggeringService;
import org.talleto.event.work.NodeEventsErrorsBackOffStrategy;
import org.talleto.queue.QueueEventImpl;
import org.talleto.queue.behaviors.QueueReductionBehavioursImpl;
import org.talleto.queue.error.PersistentQueueBackoffStrategy;
import org.talleto.queue.error.PersistentQueueErrorService;
import org.talleto.queue.error.PersistentQueueErrorServiceImpl;
import org.talleto.queue.model.PersistentQueueGroupContext;
import org.talleto.queue.model.PersistentQueueRunningContext;
import org.talleto.queue.model.PersistentQueueRunningResult;
import org.talleto.queue.monitor.PersistentQueueMonitor;
import org.talleto.repo.event.EventInfo;
import org.talleto.sh.cleanup.events.StorageEventsService;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorStatus;
import org.talleto.storage.db.event.error.model.EventAndErrorInfo;
import org.talleto.storage.db.event.model.NodeEventCursor;
import org.talleto.storage.event.EventServiceBase;
import org.talleto.storage.event.EventsService;
import org.jfrog.common.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistentQueueImpl implements PersistentQueue {
    private static final Logger log = LoggerFactory.getLogger(PersistentQueueImpl.class);
    /**
     * Built from the repo key, cursor type and variant; it is the key for every cursor-service
     * call and also serves as the queue's name.
     */
    protected final String cursorName;
    protected final String repoKey;
    protected final QueueConfiguration queueConfiguration;

    /**
     * Null exactly when the configuration has no aggregator; spreadTheWork then runs the
     * implementor on the calling thread.
     */
    private final ArtifactoryExecutor sharedJobsExecutor;
    protected final EventServiceBase<?> eventsService;
    protected final PersistentQueueCursorService persistentQueueCursorService;
    protected final PersistentQueueErrorService persistentQueueErrorService;
    protected final QueueTriggeringService triggeringService;
    /**
     * Only ever set to true, never cleared here; trigger checks it at the start, so a run already
     * in progress is not interrupted.
     */
    private boolean shutdown;
    private boolean paused;
    /**
     * Decides, per stored error and the current time, whether that error must still wait before it
     * is retried.
     */
    private final NodeEventsErrorsBackOffStrategy backoffStrategy;
    private final Collection<PersistentQueueMonitor> persistentQueueMonitors;

    public PersistentQueueImpl(QueueConfiguration queueConfiguration, String repoKey) {
        this.queueConfiguration = queueConfiguration;
        this.repoKey = repoKey;
        // GC cursors read their events from the storage events service; every other cursor type
        // reads from the general events service.
        if (queueConfiguration.getCursorType() == QueueCursorType.GC) {
            eventsService = ContextHelper.get().beanForType(StorageEventsService.class);
        } else {
            eventsService = ContextHelper.get().beanForType(EventsService.class);
        }
        persistentQueueErrorService = ContextHelper.get().beanForType(PersistentQueueErrorService.class);
        persistentQueueCursorService = ContextHelper.get().beanForType(PersistentQueueCursorService.class);
        triggeringService = ContextHelper.get().beanForType(QueueTriggeringService.class);
        // Built from the configured backoff factor and maximum wait in hours.
        backoffStrategy = new PersistentQueueBackoffStrategy(queueConfiguration.getBackoffSupplier().getFactor(),
                queueConfiguration.getBackoffSupplier().getMaxWaitHours());
        // Every monitor bean found in the context is captured once, and reportToMonitors later
        // calls each of them.
        persistentQueueMonitors = ContextHelper.get().beansForType(PersistentQueueMonitor.class).values();
        cursorName = new PersistentQueueCursorInfo(repoKey, queueConfiguration.getCursorType(),
                queueConfiguration.getVariant()).getCursorName();
        // A shared executor is only created when events can be split into several groups by an
        // aggregator.
        if (queueConfiguration.getAggregatorConfig() != null) {
            sharedJobsExecutor = ArtifactoryExecutorFactory.newArtifactoryExecutor(queueConfiguration.getAggregatorConfig().getExecutorService(), ContextHelper.get(), false);
        } else {
            sharedJobsExecutor = null;
        }
    }

    @Override
    public boolean createMarkerIfNotExists() {
        return persistentQueueCursorService.createMarkerIfNotExists(repoKey, cursorName, queueConfiguration.getCursorType());
    }

    @Override
    public void copyCursor(String oldVariantCursor, QueueCursorType queueCursorType) {
        // The old variant's cursor is created if it is missing, so the copy always has a source
        // cursor.
        NodeEventCursor oldNodeEventCursor = persistentQueueCursorService.getCursorAndCreateIfNeeded(oldVariantCursor, queueCursorType);
        this.persistentQueueCursorService.copyCursor(repoKey, cursorName, oldNodeEventCursor);
    }

    @Override
    public void updateStatus(NodeEventCursorStatus status) {
        persistentQueueCursorService.updateCursorStatus(cursorName, status);
    }

    @Override
    public void updateFromStatusToStatus(NodeEventCursorStatus sourceStatus, NodeEventCursorStatus targetStatus) {
        persistentQueueCursorService.updateFromStatusToStatus(cursorName, sourceStatus, targetStatus);
    }

    @Override
    public boolean shouldAlwaysTrigger() {
        // This queue never asks to be triggered unconditionally.
        return false;
    }

    @Override
    public String getName() {
        return cursorName;
    }

    @Override
    public String getRepoKey() {
        return repoKey;
    }

    @Override
    public QueueConfiguration getQueueConfiguration() {
        return queueConfiguration;
    }

    @Override
    public TriggerResult trigger() {
        // Returns at once while shut down or paused, without notifying any monitor.
        if (shutdown || isPaused())
            return TriggerResult.NOT_AVAILABLE;
        // Default result, so that if innerExecute throws, the monitors' end callback still reports
        // an unhandled error while the exception propagates.
        TriggerResult triggerResult = TriggerResult.FINISHED_WITH_UNHANDLED_ERROR;
        try {
            reportToMonitors(persistentQueueMonitor -> persistentQueueMonitor.start(this));
            triggerResult = innerExecute();
        } finally {
            // Effectively final copy so that the lambda can capture the result.
            TriggerResult finalTriggerResult = triggerResult;
            reportToMonitors(persistentQueueMonitor -> persistentQueueMonitor.end(getName(), finalTriggerResult));
        }
        return triggerResult;
    }

    /**
     * Executes a single run of the queue:
     * <pre>
     *     1. Getting the queue's current marker from the database.
     *     2. Fetching the next relevant events after the current marker, together with retried errors.
     *     3. Filtering and reducing the fetched events.
     *     4. Grouping the events into jobs and running them.
     *     5. Advancing the marker according to the results.
     * </pre>
     */
    protected TriggerResult innerExecute() {
        // Carries state between the stages: starting marker, last marker, events, existing errors
        // and failed results.
        PersistentQueueRunningContext runningContext = new PersistentQueueRunningContext();
        // get the sequence marker and feed it to the events service to return the latest events
        NodeEventCursor nodeEventCursor = getCurrentMarkerCursorForQueue();
        log.debug("Current event cursor '{}' set to -> {}", cursorName, nodeEventCursor.getEventMarker());
        runningContext.setStartingMarker(nodeEventCursor.getEventMarker());
        runningContext.setCursorsLastUpdated(nodeEventCursor.getLastUpdated());
        // Read before loading, but only used when nothing is loaded, to bring a lagging marker up
        // to date.
        long lastEvent = persistentQueueCursorService.getCachedLatestEventId();
        List<QueueEventImpl> loadedEvents = loadNextEvents(runningContext);
        if (loadedEvents.isEmpty()) {
            // in case the event marker is out of sync with the events table, we need to reset the event marker to the
            // last event id
            if ((nodeEventCursor.getEventMarker() < lastEvent) && queueConfiguration.getCursorType() != QueueCursorType.GC) {
                //do not check this for GC because they will always have lag and this would cause the marker to move back
                log.debug("Next events cursor '{}' is empty resetting marker to -> {}", cursorName, lastEvent);
                // Example: marker 100, cached latest id 150, nothing loaded gives a marker of 150;
                // a GC cursor would stay at 100.
                updateMarker(lastEvent);
            }
            // An empty load also means no retried errors were included, because included errors
            // are part of the loaded list.
            return TriggerResult.NOTHING_TO_DO;
        }
        // The stages must run in this order: filtering sets the context's events and last marker,
        // grouping reads them, and handleResult reads the group results.
        filterOutEventsBehaviours(loadedEvents, runningContext);
        Collection<PersistentQueueGroupContext> jobs = createJobGroups(runningContext);
        spreadTheWork(jobs);
        return handleResult(runningContext, jobs);
    }

    @Override
    public NodeEventCursor getCurrentMarkerCursorForQueue() {
        // Creates the cursor if it does not exist yet; each call also reports startMarker,
        // including the later calls from handleResult and getEventQueueSize.
        NodeEventCursor nodeEventCursor = persistentQueueCursorService.getCursorAndCreateIfNeeded(cursorName, queueConfiguration.getCursorType());
        reportToMonitors(persistentQueueMonitor -> persistentQueueMonitor.startMarker(getName(), nodeEventCursor.getEventMarker()));
        return nodeEventCursor;
    }

    /**
     * get the first X number of events after the given cursor where X is defined by
     * the max bulk size, merged with the stored errors that are due for a retry
     */
    private List<QueueEventImpl> loadNextEvents(PersistentQueueRunningContext context) {
        String fileSuffix = queueConfiguration.getFileSuffix();
        int maxBulkSize = queueConfiguration.getMaxBulkSize();
        // At most maxBulkSize events are fetched, restricted to this repo and to the optional file
        // suffix.
        final List<EventInfo> eventInfos = getEventsAfter(context, fileSuffix, maxBulkSize);
        final List<QueueEventImpl> events = eventInfos.stream()
                .map(QueueEventImpl::new)
                .toList();
        traceEvents("Next loaded events...", events, cursorName, context.getStartingMarker());
        //get all the errors information
        final List<EventAndErrorInfo> errors = persistentQueueErrorService.getErrors(this);
        // May flag the cursor OUT_OF_SYNC before the errors are split into included and excluded.
        markOverFlowLimitErrorsIfNeeded(errors);

        // Keyed by event id; the linked map keeps the error service's order until the final sort.
        final Map<Long, EventAndErrorInfo> included = new LinkedHashMap<>();
        final Set<Long> excluded = new HashSet<>();
        long currentTime = ClockUtils.epochMillis();
        for (EventAndErrorInfo error : errors) {
            // For cursor types that manage their own errors, every stored error is retried
            // regardless of backoff; otherwise errors still inside their backoff delay are set
            // aside.
            if (!PersistentQueueErrorServiceImpl.selfManageErrors(queueConfiguration.getCursorType()) && backoffStrategy.isBackoffDelayRequired(error, currentTime)) {
                excluded.add(error.getEventInfo().getEventId());
            } else {
                included.put(error.getEventInfo().getEventId(), error);
            }
        }

        List<QueueEventImpl> result = included.values().stream()
                .map(EventAndErrorInfo::getEventInfo)
                .map(QueueEventImpl::new)
                .collect(Collectors.toList());
        // Events that are already present as an included error are not added twice, and events
        // whose error is still backing off are dropped from this run even if the fresh batch
        // contains them.
        events.stream().filter(e -> !included.containsKey(e.getEventId()))
                .filter(e -> !excluded.contains(e.getEventId()))
                .forEach(result::add);
        // If there are errors, we need to sort by event id
        if (!included.isEmpty()) {
            // Errors were prepended, so sorting interleaves them: included error 105 with fresh
            // events 101..106 becomes 101..106 in order. With no errors, the list keeps the events
            // service's order.
            result.sort(Comparator.comparingLong(QueueEventImpl::getEventId));
        }
        reportToMonitors(persistentQueueMonitor -> persistentQueueMonitor.loadedEvents(getName(), result));
        reportToMonitors(persistentQueueMonitor -> persistentQueueMonitor.includedErrors(getName(), included.keySet()));
        // The error service later reads these included errors from the context when it processes
        // failures.
        context.setExistingErrors(included);
        traceEvents("Next events after sorting and filtering...", result, cursorName, context.getStartingMarker());
        return result;
    }

    /**
     * Gets the events after the context's starting marker for the queue in question.
     *
     * @return A list of events after the starting marker
     */
    @NonNull
    protected List<EventInfo> getEventsAfter(@NonNull PersistentQueueRunningContext context, @Nullable String fileSuffix, int maxBulkSize) {
        long eventId = context.getStartingMarker();
        String cursorType = queueConfiguration.getCursorType().name();
        // The cursor type is passed to the events service by its enum name.
        return eventsService.getEventsAfter(eventId, repoKey, fileSuffix, maxBulkSize, cursorType);
    }

    private void filterOutEventsBehaviours(List<QueueEventImpl> events, PersistentQueueRunningContext context) {
        // the last marker before the filtering so that we can set the marker to the last event even if it is filtered out
        long lastMarker = events.get(events.size() - 1).getEventId();
        QueueEventFilter filter = queueConfiguration.getFilter();
        // A null filter keeps every event.
        List<QueueEventImpl> filteredEvents = filter == null ? events : events.stream().filter(filter::isRelevant).toList();
        traceEvents("Next events after filtering out irrelevant entries...", filteredEvents, cursorName, lastMarker);
        // The configured reduction behaviours run as a chain over the filtered list and may shrink
        // it further.
        List<QueueEventImpl> dedupedEvents = QueueReductionBehavioursImpl.get(queueConfiguration.getReductionBehaviours())
                .applyChain(filteredEvents);
        traceEvents("Next events after applying reduction behaviours...", dedupedEvents, cursorName, lastMarker);
        // Print the following log with some detail about the filtering
        log.debug("Events before {} and events after filter chain {}", events.size(), dedupedEvents.size());
        reportToMonitors(persistentQueueMonitor -> persistentQueueMonitor.addFilterEvents(getName(), filteredEvents, dedupedEvents));
        context.setEvents(dedupedEvents);
        context.setLastMarker(lastMarker);
    }

    @Nonnull
    private Collection<PersistentQueueGroupContext> createJobGroups(PersistentQueueRunningContext context) {
        QueueEventAggregatorConfig aggregator = queueConfiguration.getAggregatorConfig();
        // Used as a map that creates a group the first time its key is requested; no size or
        // expiry limit is set.
        LoadingCache<String, PersistentQueueGroupContext> groups = CacheBuilder.newBuilder().build(new CacheLoader<String, PersistentQueueGroupContext>() {
            @Override
            public PersistentQueueGroupContext load(@Nonnull String key) {
                return new PersistentQueueGroupContext(key);
            }
        });
        for (QueueEventImpl event : context.getEvents()) {
            Set<String> keys = new HashSet<>();
            if (aggregator != null) {
                // The aggregator fills in the keys for each event: an event gets one group per
                // key, and it is not run at all if no key is added.
                aggregator.getAggregator().setKeys(event, keys);
            } else {
                // Without an aggregator, all events share a single group keyed by the repo key.
                keys.add(repoKey);
            }

            for (String key : keys) {
                PersistentQueueGroupContext persistentQueueJob = groups.getUnchecked(key);
                persistentQueueJob.add(event);
            }
        }

        // Empty when filtering or reduction removed every event; handleResult then finds no
        // failures and moves the marker to the last loaded id.
        return groups.asMap().values();
    }

    private void spreadTheWork(Collection<PersistentQueueGroupContext> contexts) {
        if (contexts.isEmpty()) {
            log.debug("No events to handle for cursor {}", getName());
            return;
        }
        QueueEventImplementor queueImplementor = queueConfiguration.getImplementor();
        // When there is only 1 group to work on we should not have the extra overhead of submitting to the
        // executor service.
        if (contexts.size() == 1 || sharedJobsExecutor == null) {
            PersistentQueueGroupContext context = contexts.iterator().next();
            // Runs on the calling thread, and wraps the outcome in a completed future so both
            // paths set the same future type.
            context.setFutureException(CompletableFuture.completedFuture(execute(queueImplementor, context)));
        } else {
            for (PersistentQueueGroupContext context : contexts) {
                // Each group runs as its own task on the shared executor, possibly in parallel
                // with the others.
                context.setFutureException(sharedJobsExecutor.submit(() -> execute(queueImplementor, context)));
            }
        }
    }

    @Nonnull
    private Optional<Exception> execute(QueueEventImplementor queueImplementor, PersistentQueueGroupContext context) {
        // Stays null on success; the finally block hands it to the monitors.
        Exception raisedException = null;
        try {
            reportToMonitors(persistentQueueMonitor -> persistentQueueMonitor.beforeImplementor(getName(), context.getUniqKey(), context.getEvents().size()));
            // Exceptions from the implementor never escape; they are returned as a value so the
            // group can record the failure.
            queueImplementor.execute(context.getEvents(), context.getUniqKey());
            return Optional.empty();
        } catch (Exception e) {
            log.debug("Error while executing implementor for queue {} with key {}", getName(), context.getUniqKey(), e);
            raisedException = e;
            return Optional.of(e);
        } finally {
            Exception finalRaisedException = raisedException;
            reportToMonitors(persistentQueueMonitor -> persistentQueueMonitor.afterImplementor(getName(), context.getUniqKey(), finalRaisedException));
        }
    }

    @Nonnull
    private TriggerResult handleResult(PersistentQueueRunningContext context,
                                       Collection<PersistentQueueGroupContext> jobs) {
        // Collects only the groups whose result is marked as failed.
        Set<PersistentQueueRunningResult> failedResults = jobs.stream()
                .map(PersistentQueueGroupContext::getResult)
                .filter(PersistentQueueRunningResult::isFailed)
                .collect(Collectors.toSet());

        context.setFailedResults(failedResults);
        // Runs before the marker decision, because the exhausted errors read below are taken from
        // the context after this call.
        persistentQueueErrorService.processErrors(this, context);

        Set<PersistentQueueRunningResult> finalFailedResults;
        // Self-managing cursor types keep every failure; for the others, failures whose event is
        // exhausted are ignored so the marker can move past them.
        if (PersistentQueueErrorServiceImpl.selfManageErrors(queueConfiguration.getCursorType())) {
            finalFailedResults = failedResults;
        } else {
            finalFailedResults = failedResults.stream()
                    .filter(failedResult -> !context.getExhaustedErrors().contains(failedResult.getFailedMarker()))
                    .collect(Collectors.toSet());
        }

        // If no failures occurred or all were exhausted, update the marker to lastMarker if needed
        if (finalFailedResults.isEmpty()) {
            // only update if lastMarker is greater than starting marker
            if (context.getLastMarker() > context.getStartingMarker()) {
                // Example: starting marker 100, last marker 110, no remaining failures gives a
                // marker of 110. If the last marker is not above 100, the marker stays put.
                updateMarker(context.getLastMarker());
            }
            return TriggerResult.FINISHED_ALL;
        }

        // Find the lowest marker among the failed (will be processed later/backoff...)
        long smallestFailureMarkerFound = Long.MAX_VALUE;
        for (PersistentQueueRunningResult failedResult : finalFailedResults) {
            long failedMarker = failedResult.getFailedMarker();
            // A marker of -1 means the failure has no known event, so the run ends without moving
            // the marker, even if other failures have known positions.
            if (failedMarker == -1) {
                // This is the case when the failure can't be associated with a specific event,
                // so we cannot know how far we can push the marker.
                return TriggerResult.FINISHED_WITH_UNHANDLED_ERROR;
            }
            smallestFailureMarkerFound = Math.min(smallestFailureMarkerFound, failedMarker);
        }

        // Example: start 100 with failures at 105 and 108 gives a marker of 104, so 101..104 are
        // not rerun. A lowest failure of 101 gives 100, which is not above the start, so nothing
        // moves.
        long lastSuccessfulMarker = smallestFailureMarkerFound - 1;

        if (lastSuccessfulMarker > context.getStartingMarker()) {
            updateMarker(lastSuccessfulMarker);
        } else {
            log.debug("marker {} is the same as we started on queue {}", lastSuccessfulMarker, getName());
        }

        // We're here in case we had failures and theoretically we should stop, but let's check if we've hit
        // an error limit and we should avoid the error support and retry strategy
        if (NodeEventCursorStatus.EXHAUSTED.equals(getCurrentMarkerCursorForQueue().getStatus())) {
            return TriggerResult.FINISHED_WITH_UNHANDLED_ERROR;
        }

        // Queues with error support report the failures as handled, meaning they are stored for
        // retry.
        return queueConfiguration.isEnableErrorSupport() ? TriggerResult.FINISHED_WITH_HANDLED_ERROR : TriggerResult.FINISHED_WITH_UNHANDLED_ERROR;
    }

    private void updateMarker(long newMarker) {
        log.debug("updating the marker to {} on queue {}", newMarker, getName());
        // Monitors are told about the new marker before it is saved.
        reportToMonitors(persistentQueueMonitor -> persistentQueueMonitor.endMarker(getName(), newMarker));
        persistentQueueCursorService.updateCursor(cursorName, newMarker);
    }

    @Override
    public void reset(boolean delete) {
        // Errors are deleted first in both cases; deleting the marker lets the next cursor lookup
        // create it again, while a reset sets it to -1.
        persistentQueueErrorService.deleteErrors(this);
        if (delete) {
            persistentQueueCursorService.deleteMarker(cursorName);
        } else {
            persistentQueueCursorService.resetMarker(cursorName, -1);
        }
    }

    @Override
    public void shutdown() {
        log.info("shutting down all running jobs for queue {}", cursorName);
        // Only blocks future triggers; jobs already submitted keep running.
        this.shutdown = true;
    }

    public void pause() {
        this.paused = true;
        log.info("Queue paused, name: {}, repo: {}", getName(), this.repoKey);
    }

    public void proceed() {
        if (shutdown) {
            // Continues even after a shutdown, but trigger will still return NOT_AVAILABLE.
            log.warn("Should not call proceed on a queue {} which was shutdown ", cursorName);
        }
        if (this.paused) {
            this.paused = false;
            // Re-triggers the queues for this repo and cursor type so that pending work resumes
            // without waiting for the next trigger.
            triggeringService.triggerQueues(repoKey, queueConfiguration.getCursorType());
            log.info("Queue resumed, name: {}, repo: {}", getName(), this.repoKey);
        }
    }

    @Override
    public void reset() {
        reset(false);
    }

    public boolean isPaused() {
        return this.paused;
    }

    public int getEventQueueSize() {
        // Counts the events after the stored marker for this repo and suffix; stored errors are
        // not included.
        long marker = getCurrentMarkerCursorForQueue().getEventMarker();
        String fileSuffix = queueConfiguration.getFileSuffix();
        return eventsService.countEventsAfter(marker, repoKey, fileSuffix);
    }

    public QueueStatus getQueueStatus() {
        int overflowLimit = queueConfiguration.getErrorOverflowLimit();
        // A limit of zero or less turns the overflow check off. Example: with a limit of 10, ten
        // errors already report ERROR_OVERFLOW.
        if (overflowLimit > 0) {
            int errorCount = persistentQueueErrorService.getErrorCount(this);
            if (errorCount >= overflowLimit) {
                return QueueStatus.ERROR_OVERFLOW;
            }
        }
        return persistentQueueCursorService.getStatus(repoKey, cursorName);
    }

    public void resetStatus() {
        reset();
    }

    @Override
    public void reset(String repoKey, long id) {
        this.persistentQueueErrorService.deleteErrors(this);
        // The marker is set to the given id after all stored errors are deleted.
        this.persistentQueueCursorService.resetMarker(cursorName, id);
    }

    private void markOverFlowLimitErrorsIfNeeded(@Nonnull List<EventAndErrorInfo> error) {
        if (PersistentQueueErrorServiceImpl.selfManageErrors(queueConfiguration.getCursorType())) {
            return;
        }
        // Example: with a limit of 5, six errors mark the cursor OUT_OF_SYNC, while five do not; a
        // limit of 0 never does.
        if (error.size() > queueConfiguration.getErrorOverflowLimit() && queueConfiguration.getErrorOverflowLimit() > 0) {
            persistentQueueCursorService.updateCursorStatus(cursorName, NodeEventCursorStatus.OUT_OF_SYNC);
        }
    }

    private void traceEvents(String message, Collection<QueueEventImpl> events, String cursor, Long marker) {
        // The message is only built when trace logging is on, so large batches cost nothing
        // otherwise.
        if (log.isTraceEnabled()) {
            StringJoiner joiner = new StringJoiner("\n");
            joiner.add(message);
            joiner.add("cursor: " + cursor);
            joiner.add("marker -> " + marker);
            if (!events.isEmpty()) {
                joiner.add(events.size() + " events: [");
                events.forEach(e -> joiner.add("\t" + e.toString()));
                joiner.add("]");
            }
            log.trace(joiner + (events.isEmpty() ? " (no events)" : ""));
        }
    }

    private void reportToMonitors(Consumer<PersistentQueueMonitor> monitorConsumer) {
        // Monitors are called one after another on the current thread, which can be an executor
        // worker, and an exception from any monitor propagates to the caller.
        for (PersistentQueueMonitor monitor : persistentQueueMonitors) {
            monitorConsumer.accept(monitor);
        }
    }
}
