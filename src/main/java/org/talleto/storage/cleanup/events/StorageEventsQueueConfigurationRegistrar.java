/*
 * Deletes stored binaries named by garbage-collection events drained from the internal GC queue,
 * and keeps running counters of that work. The queue configuration built in the constructor routes
 * each batch to handleEvents. For each event, handleEvents waits out the cleanup delay and reads
 * the checksum and length hints. It asks the binary service to clean the binary only when no
 * repository item still has that SHA-1. After the batch it publishes a DeletedBinariesEvent with
 * the SHA-256 values of the removed binaries, logs a report, and deletes the stored events up to
 * the highest handled event id.
 */
package org.talleto.storage.cleanup.events;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.repo.RepositoryService;
import org.talleto.common.ConstantValues;
import org.talleto.event.EventHintType;
import org.talleto.event.queue.QueueConfiguration;
import org.talleto.event.queue.QueueConfigurationRegistrar;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueEvent;
import org.talleto.event.queue.QueueReductionBehaviours;
import org.talleto.sh.cleanup.events.EventGcMetric;
import org.talleto.storage.GCCandidate;
import org.talleto.storage.binstore.service.ArtifactoryBinaryService;
import org.talleto.storage.binstore.service.cleanup.events.StorageEventsService;
import org.jfrog.common.ClockUtils;
import org.jfrog.storage.binstore.BinariesInfo;
import org.jfrog.storage.binstore.ifc.GarbageCollectorInfo;
import org.jfrog.storage.events.DeletedBinariesEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Executes the events gc - validation and deletion
 * Publish deleted binaries event
 */
@Slf4j
@Component
public class StorageEventsQueueConfigurationRegistrar implements QueueConfigurationRegistrar, EventGcMetric {

    public static final String EVENTS_GC = "EVENTS_GC";

    /**
     * Built once; getConfigurations returns this same single configuration for every repo key.
     */
    private final QueueConfiguration configuration;

    private final ArtifactoryBinaryService binaryService;
    private final ApplicationEventPublisher eventPublisher;
    private final StorageEventsService storageEvents;
    /**
     * Running totals since construction, updated by the batch handler and read through the
     * EventGcMetric getters; LongAdder keeps increments cheap under contention, and nothing here
     * resets them.
     */
    private final LongAdder eventsCount;
    private final LongAdder deleteBinariesCount;
    private final LongAdder cleanedBytes;
    private final LongAdder deleteFailuresCount = new LongAdder();
    private final RepositoryService repositoryService;

    public StorageEventsQueueConfigurationRegistrar(ArtifactoryBinaryService binaryService,
                                                    ApplicationEventPublisher eventPublisher, StorageEventsService storageEvents, RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
        eventsCount = new LongAdder();
        deleteBinariesCount = new LongAdder();
        cleanedBytes = new LongAdder();
        this.binaryService = binaryService;
        this.eventPublisher = eventPublisher;
        this.storageEvents = storageEvents;

        // GC cursor, no error support and no reductions, so each event is delivered as stored; the
        // implementor ignores the queue key and hands the whole batch to handleEvents.
        configuration = QueueConfiguration.builder().
                cursorType(QueueCursorType.GC).
                enableErrorSupport(false).
                reductionBehaviours(QueueReductionBehaviours.None).
                implementor((events, key) -> handleEvents(events)).
                build();
    }

    @Override
    public boolean isRepoBaseRegistrar() {
        return false;
    }

    @Override
    public String getOverrideQueueName() {
        return StorageEventsTriggerServiceImpl.JFROG_GC_INTERNAL;
    }

    @VisibleForTesting
    void handleEvents(List<? extends QueueEvent> events) {
        List<GCCandidate> deletedBinaries = new ArrayList<>();
        GarbageCollectorInfo result = new GarbageCollectorInfo(EVENTS_GC, 10);
        result.addCandidatesForDeletion(events.size());
        log.trace("Running next gc batch event, size {}", events.size());

        // Highest id among events that got through parsing and the cleaner call without an
        // exception; for handled ids 4 and 9 it ends at 9, and the stored events are then deleted
        // by that cursor.
        long maxEventIdHandled = 0;
        for (QueueEvent event : events) {
            waitIfNeededBeforeDelete(event);

            try {
                eventsCount.increment();
                Set<String> hints = event.getHints();
                String sha1 = EventHintType.getValue(hints, EventHintType.Sha1Checksum);
                String sha256 = EventHintType.getValue(hints, EventHintType.Sha256Checksum);
                // A missing length hint makes requireNonNull throw and a non-numeric one makes
                // parseLong throw; either lands in the catch below, counts as a failure and leaves
                // the event out of maxEventIdHandled.
                long size = Long.parseLong(Objects.requireNonNull(EventHintType.getValue(hints, EventHintType.BinLength)));
                log.trace("Deletion candidate: {}", sha1);
                GCCandidate candidate = new GCCandidate(null, sha1, sha256, "", size);

                // The repository lookup runs first and short-circuits, so a binary whose SHA-1 is
                // still referenced is never handed to the cleaner; only a true result from the
                // cleaner adds bytes and puts the candidate on the published list.
                if (!repositoryService.existsBySha1(candidate.sha1()) && binaryService.executeBinaryCleaner(candidate, result)) {
                    log.trace("Deleted: {}", sha1);
                    deleteBinariesCount.increment();
                    cleanedBytes.add(candidate.length());
                    deletedBinaries.add(candidate);
                }

                maxEventIdHandled = Math.max(maxEventIdHandled, event.getEventId());
            } catch (Exception e) {
                deleteFailuresCount.increment();
                log.error("Failed to delete binaries {}", e.getMessage());
                log.debug("", e);
            }
        }

        // Runs even if some events failed, and its own failure is only logged, so the handled
        // events are still removed afterwards.
        try {
            doPostCleanupActions(deletedBinaries, result);
        } catch (Exception e) {
            log.error("Failed to Handle after binaries deletions flow: {}", e.getMessage());
            log.debug("", e);
        }

        cleanHandledEvents(events, maxEventIdHandled);
    }

    private void waitIfNeededBeforeDelete(QueueEvent event) {
        // Events younger than the configured cleanup delay wait for the full delay before deletion
        long timePassedSinceDeleted = ClockUtils.epochMillis() - event.getTimestamp();
        long deleteDelay = ConstantValues.gcEventsCleanupDelayMillis.getLong();
        if (timePassedSinceDeleted < deleteDelay) {
            try {
                log.trace("Too often events, sleeping for {} milliseconds", deleteDelay);
                // If interrupted, the flag is restored and the event proceeds at once; any later
                // sleep in the same batch then throws immediately, so the remaining events skip
                // the wait too.
                Thread.sleep(deleteDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void cleanHandledEvents(List<? extends QueueEvent> events, long maxEventIdHandled) {
        // An empty batch leaves the stored events untouched.
        if (!events.isEmpty()) {
            storageEvents.deleteByCursor(maxEventIdHandled);
        }
    }

    private void doPostCleanupActions(List<GCCandidate> deletedBinaries, GarbageCollectorInfo result) {
        if (!deletedBinaries.isEmpty()) {
            // Subscribers receive the SHA-256 values, not the SHA-1 values, of binaries the
            // cleaner reported as deleted.
            eventPublisher.publishEvent(new DeletedBinariesEvent(this, deletedBinaries.stream().map(GCCandidate::sha2).toList()));
        }
        result.setGcEndTime(System.currentTimeMillis());

        // print collection info only if there were deleted binaries
        if (result.getBinariesCleaned().get() > 0) {
            if (log.isTraceEnabled()) {
                BinariesInfo binariesInfo = binaryService.getBinariesInfo();
                result.printCollectionInfo(binariesInfo.getBinariesSize());
            } else if (log.isDebugEnabled()) {
                log.debug(result.generateGcLogReport(-1));
            }
        }
    }

    @Override
    public List<QueueConfiguration> getConfigurations(String repoKey) {
        return List.of(configuration);
    }

    @Override
    public long getCleanedBytes() {
        return cleanedBytes.longValue();
    }

    @Override
    public long getEventsCount() {
        return eventsCount.longValue();
    }

    @Override
    public long getDeleteBinariesCount() {
        return deleteBinariesCount.longValue();
    }

    @Override
    public long getDeleteFailuresCount() {
        return deleteFailuresCount.longValue();
    }

    /**
     * This queue has no error support, so no event is retried.
     */
    @Override
    public long getRetryExhaustedCount() {
        return 0;
    }

    /**
     * This queue has no reduction, so no event is dropped as a duplicate.
     */
    @Override
    public long getDedupCount() {
        return 0;
    }

    /**
     * This queue has no reduction, so no event is merged into another.
     */
    @Override
    public long getSquashedCount() {
        return 0;
    }
}
