/*
 * Stores queue cursors through NodeEventCursorService and derives queue status from them. New
 * cursors are created under a per-name lock from the HA addon's conflicts guard, and the existence
 * check is repeated inside the lock. getStatus compares a cursor's marker with the repo's first
 * event id, which is cached per repo with a timed expiry. The latest event id is memoized
 * separately for getCachedLatestEventId. Marker resets either jump to the latest event or move
 * forward only.
 */
package org.talleto.queue.services;

import com.google.common.base.Suppliers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.annotation.Nonnull;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.common.ConstantValues;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueStatus;
import org.talleto.queue.QueueCursorTypeMapper;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorStatus;
import org.talleto.storage.db.event.model.NodeEventCursor;
import org.talleto.storage.db.event.service.NodeEventCursorService;
import org.talleto.storage.event.EventsService;
import org.jfrog.common.ClockUtils;
import org.jfrog.common.concurrency.ConflictsGuard;
import org.joda.time.DateTime;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class PersistentQueueCursorServiceImpl implements PersistentQueueCursorService {
    /**
     * Name under which the conflicts guard is fetched; creation locks inside it are keyed by
     * cursor name.
     */
    public static final String CREATE_CURSOR_CONFLICTS_GUARD = "create-cursor";

    private final NodeEventCursorService nodeEventCursorService;
    /**
     * Maps a repo key to the id of its first event log entry, loaded on demand from eventsService;
     * getStatus reads it to detect lost data.
     */
    private final LoadingCache<String, Long> repoMinEventIdCache;
    private final ConflictsGuard<String> createCursorConflictsGuard;
    private final EventsService eventsService;
    /**
     * Latest event log id, memoized so callers within one timeout window share a single service
     * call.
     */
    private final Supplier<Long> lastEventCache;


    public PersistentQueueCursorServiceImpl(NodeEventCursorService nodeEventCursorService,
                                            EventsService eventsService,
                                            AddonsManager addonsManager) {
        this.nodeEventCursorService = nodeEventCursorService;
        this.eventsService = eventsService;
        // Caches the first event id per repo. Entries expire the configured seconds after they
        // are loaded, so even a repo read often gets a fresh value.
        repoMinEventIdCache = CacheBuilder
                .newBuilder()
                .expireAfterWrite(ConstantValues.persistentQueueRepoMinEventCacheExpireSec.getInt(), TimeUnit.SECONDS)
                .concurrencyLevel(Runtime.getRuntime().availableProcessors())
                .build(new CacheLoader<String, Long>() {
                    @Override
                    public Long load(@Nonnull String repoKey) {
                        return eventsService.getFirstEventLogId(repoKey);
                    }
                });
        // Fetched once at construction; every creation lock in createMarkerIfNotExists goes
        // through this guard.
        createCursorConflictsGuard = addonsManager.addonByType(HaAddon.class).getConflictsGuard(CREATE_CURSOR_CONFLICTS_GUARD);
        // The cached value can lag the real latest id by up to lastEventIdCacheTimeoutSec seconds.
        lastEventCache = Suppliers.memoizeWithExpiration(this::getLastEventIdFromService,
                ConstantValues.lastEventIdCacheTimeoutSec.getLong(), TimeUnit.SECONDS);
    }

    @Override
    public boolean createMarkerIfNotExists(String repoKey, String cursorName, QueueCursorType type) {
        // Checks, locks, then checks again. The first read skips the lock when the cursor already
        // exists. The second read catches a cursor created by another caller while this one
        // waited. Returns true only when this call inserted the cursor.
        if (nodeEventCursorService.cursorForOperator(cursorName) == null) {
            try {
                // If the lock is not obtained within 10 seconds, nothing is created and false is
                // returned.
                if (createCursorConflictsGuard.tryToLock(cursorName,
                        10L,
                        TimeUnit.SECONDS)) {
                    try {
                        if (nodeEventCursorService.cursorForOperator(cursorName) == null) {
                            createCursor(cursorName, type);
                            return true;
                        }
                    } finally {
                        // Unlocking in finally keeps a failed insert from leaving the name locked.
                        createCursorConflictsGuard.unlock(cursorName);
                    }
                }
                return false;
            } catch (InterruptedException e) {
                // Restores the interrupt flag before wrapping, so code further up can still see
                // the interruption.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Failed to create cursor", e);
            }
        }
        return false;
    }

    @Override
    public void copyCursor(String repoKey, String cursorName, NodeEventCursor oldNodeEventCursor) {
        try {
            // Does nothing when a cursor of that name already exists; any exception from the check
            // or the copy is rethrown wrapped.
            if (nodeEventCursorService.cursorForOperator(cursorName) == null) {
                copyCursor(cursorName, oldNodeEventCursor);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to create cursor", e);
        }
    }

    @Override
    public void updateCursorStatus(@Nonnull String cursorName, @Nonnull NodeEventCursorStatus status) {
        nodeEventCursorService.updateCursorWithStatus(cursorName, status);
    }

    @Override
    public void updateFromStatusToStatus(@Nonnull String cursorName,
                                         @Nonnull NodeEventCursorStatus sourceStatus,
                                         @Nonnull NodeEventCursorStatus targetStatus) {
        nodeEventCursorService.updateCursorFromStatusToStatus(cursorName, sourceStatus, targetStatus);
    }

    @Override
    public long getCachedLatestEventId() {
        // Returns the memoized value, so the service is called at most once per timeout window.
        return lastEventCache.get();
    }

    @Override
    public void updateCursor(@Nonnull String cursorName, long newMarker) {
        nodeEventCursorService.updateCursorMarker(cursorName, newMarker);
    }

    @Override
    @Transactional
    public void resetMarker(String cursorName, long eventId) {
        // An eventId of -1 means jump to the current last event, for example from marker 10 to
        // 500. This branch sets the marker without the forward-only check below.
        if (eventId == -1) {
            long lastEventLogId = eventsService.getLastEventLogId();
            log.trace("event id is -1, reset the {} to {}", cursorName, lastEventLogId);
            updateCursor(cursorName, lastEventLogId);
        } else {
            // For example, a stored marker of 120 with eventId 100 stays at 120, while eventId 150
            // moves it to 150.
            NodeEventCursor cursor = nodeEventCursorService.cursorForOperator(cursorName);
            // the marker only moves forward
            if (cursor.getEventMarker() < eventId) {
                log.trace("event id is not -1, reset the {} to {}", cursorName, eventId);
                updateCursor(cursorName, eventId);
            }
            // lastUpdated is refreshed in this branch even when the marker did not move.
            nodeEventCursorService.updateCursorLastUpdated(cursorName);
        }
    }

    @Override
    public void deleteMarker(String cursorName) {
        log.info("delete the cursor {}", cursorName);
        nodeEventCursorService.deleteCursor(cursorName);
    }

    @Override
    public NodeEventCursor getCursorAndCreateIfNeeded(@Nonnull String cursorName, @Nonnull QueueCursorType type) {
        // Creates the cursor without taking the conflicts guard lock and returns the newly built
        // object instead of reading it back.
        NodeEventCursor cursor = nodeEventCursorService.cursorForOperator(cursorName);
        if (cursor == null) {
            return createCursor(cursorName, type);
        }
        return cursor;
    }

    private long getCleanerBoundary() {
        return new DateTime(ClockUtils.epochMillis())
                .minusDays(ConstantValues.ageOfEventsLogEntriesToDiscardDays.getInt())
                .getMillis();
    }

    /**
     * New cursors start at marker -1, which getStatus reports as NEW_MARKER. Only
     * FEDERATED_REPLICATION cursors get a status, PENDING_FS; every other type stores a null
     * status.
     */
    private NodeEventCursor createCursor(String cursorName, QueueCursorType type) {
        NodeEventCursor nodeEventCursor = NodeEventCursor.builder()
                .operatorId(cursorName)
                .eventMarker(-1L)
                .type(QueueCursorTypeMapper.get(type))
                .status(type == QueueCursorType.FEDERATED_REPLICATION ? NodeEventCursorStatus.PENDING_FS : null)
                .lastUpdated(ClockUtils.epochMillis())
                .build();
        nodeEventCursorService.insertCursor(nodeEventCursor);
        log.debug("Cursor {} created with marker -1", cursorName);

        return nodeEventCursor;
    }

    /**
     * Marker, type and status come from the old cursor under the new name; lastUpdated is set to
     * now, not copied.
     */
    private void copyCursor(String cursorName, NodeEventCursor oldNodeEventCursor) {
        NodeEventCursor nodeEventCursor = NodeEventCursor.builder()
                .operatorId(cursorName)
                .eventMarker(oldNodeEventCursor.getEventMarker())
                .type(oldNodeEventCursor.getType())
                .status(oldNodeEventCursor.getStatus())
                .lastUpdated(ClockUtils.epochMillis())
                .build();
        nodeEventCursorService.insertCursor(nodeEventCursor);
        log.debug("Cursor copied from {} to {} successfully with marker {} and status {}",
                oldNodeEventCursor.getOperatorId(),
                nodeEventCursor.getOperatorId(),
                oldNodeEventCursor.getEventMarker(),
                oldNodeEventCursor.getStatus());
    }

    @Override
    public QueueStatus getStatus(String repoKey, String cursorName) {
        // The checks run in order: a missing cursor gives NOT_AVAILABLE, marker -1 gives
        // NEW_MARKER, and then the data-lost test runs. The min id is fetched before the -1 check,
        // so a new marker also loads the cache entry.
        NodeEventCursor cursor = nodeEventCursorService.cursorForOperator(cursorName);
        if (cursor == null) {
            return QueueStatus.NOT_AVAILABLE;
        }
        long marker = cursor.getEventMarker();
        long minEventId = getRepoMinEventId(repoKey);
        if (marker == -1L) {
            log.info("Found a new marker for {}", cursorName);
            return QueueStatus.NEW_MARKER;
        }
        // The next event to read is marker + 1. Marker 99 with min id 100 is OK, because event 100
        // is still there. Marker 98 with min id 100 is DATA_LOST, because event 99 is gone.
        if ((marker + 1L) < minEventId) {
            log.warn("Data Lost: {}, marker: {}, minEventId:{}", cursorName, marker, minEventId);
            return QueueStatus.DATA_LOST;
        }
        return QueueStatus.OK;
    }

    private long getRepoMinEventId(@Nonnull String repoKey) {
        try {
            return repoMinEventIdCache.get(repoKey);
        } catch (ExecutionException e) {
            throw new RuntimeException("Failed to get repo min eventId", e);
        }
    }

    /**
     * Supplier target for lastEventCache; each call reaches the events service.
     */
    private Long getLastEventIdFromService() {
        return eventsService.getLastEventLogId();
    }
}
