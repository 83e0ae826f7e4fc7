/*
 * Reads and writes, through a DAO, the storage events that drive event-based garbage collection,
 * and turns stored rows into queue events for the GC queue. getEventsAfter loads rows after a
 * given id and keeps only those older than the cleanup delay, which is read once at construction.
 * It encodes each row's SHA-1, SHA-256 and size as prefixed hint strings under a fixed holder
 * name. SQL failures on count, append and read become StorageException, while the two delete
 * methods only log them.
 */
package org.talleto.storage.cleanup.events;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.NonNull;

import org.talleto.common.ConstantValues;
import org.talleto.event.EventHintType;
import org.talleto.storage.StorageException;
import org.talleto.storage.binstore.service.cleanup.events.StorageEventInfo;
import org.talleto.storage.binstore.service.cleanup.events.StorageEventsService;
import org.talleto.storage.db.binstore.service.cleanup.events.StorageEventsDao;
import org.talleto.storage.event.EventInfo;
import org.jfrog.common.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StorageEventsServiceImpl implements StorageEventsService {
    private static final Logger log = LoggerFactory.getLogger(StorageEventsServiceImpl.class);
    /**
     * Repo key placed on every event built by getEventsAfter.
     */
    public static final String JFROG_INTERNAL_GC_HOLDER = "jfrog-internal-gc-holder";

    private final StorageEventsDao storageEventsDao;
    /**
     * Read once in the constructor, so filtering here keeps using the value captured at startup.
     */
    private long eventsCleanupDelayMillis;

    @Autowired
    public StorageEventsServiceImpl(StorageEventsDao storageEventsDao) {
        this.storageEventsDao = storageEventsDao;
        eventsCleanupDelayMillis = ConstantValues.gcEventsCleanupDelayMillis.getLong();
    }

    public long getEventsCount() {
        try {
            return storageEventsDao.getEventsCount();
        } catch (SQLException e) {
            throw new StorageException("Failed to count events", e);
        }
    }

    public void appendEvents(List<StorageEventInfo> events) {
        try {
            storageEventsDao.createBulk(events);
        } catch (SQLException e) {
            throw new StorageException("Failed to persist events", e);
        }
        // Logged only after the bulk insert succeeds; a failed insert throws before any logging.
        logEvents(events);
    }

    /**
     * The repoKey and fileSuffix arguments are not used; only eventId and limit reach the DAO.
     */
    public List<EventInfo> getEventsAfter(long eventId, @Nullable String repoKey, @Nullable String fileSuffix, int limit) {
        try {
            List<StorageEventInfo> gcEventInfos = storageEventsDao.loadEventsByParams(eventId, limit);
            // Filtering all the events which are younger then the limit delay
            List<StorageEventInfo> filteredEventsByTimestamp = getFilteredEventsByTimestamp(gcEventInfos);
            return filteredEventsByTimestamp.stream()
                    .map(gcHint -> new EventInfo(
                            gcHint.eventId(),
                            gcHint.timestamp(),
                            gcHint.type(),
                            JFROG_INTERNAL_GC_HOLDER,
                            Set.of(
                                    EventHintType.Sha1Checksum.getPrefix() + gcHint.sha1(),
                                    EventHintType.Sha256Checksum.getPrefix() + gcHint.sha256(),
                                    EventHintType.BinLength.getPrefix() + gcHint.size()))
                    ).toList();
        } catch (SQLException e) {
            throw new StorageException("Failed to retrieve storage events", e);
        }
    }

    @NonNull
    private List<StorageEventInfo> getFilteredEventsByTimestamp(List<StorageEventInfo> gcEventInfos) {
        List<StorageEventInfo> filteredEventsByTimestamp = new ArrayList<>();
        long currentTime = ClockUtils.epochMillis();
        for (StorageEventInfo storageEvents : gcEventInfos) {
            // Stops at the first event whose age is at most the delay, so nothing after it is
            // returned even if older. With a delay of 60000 and now at 100000, timestamps 20000,
            // 30000 and 50000 give ages 80000, 70000 and 50000: the first two are kept and the
            // third ends the loop.
            if (currentTime - storageEvents.timestamp() <= eventsCleanupDelayMillis) {
                break;
            }
            filteredEventsByTimestamp.add(storageEvents);
        }
        return filteredEventsByTimestamp;
    }

    public int countEventsAfter(long eventId, String repoKey, String fileSuffix) {
        try {
            // Counts by id only and applies no age filter, so it can exceed what getEventsAfter
            // returns for the same id.
            return storageEventsDao.countEventsByParams(eventId);
        } catch (SQLException e) {
            throw new StorageException("Failed to retrieve storage events", e);
        }
    }

    private void logEvents(@NonNull List<StorageEventInfo> events) {
        if (log.isDebugEnabled()) {
            events.forEach(e -> log.debug("{}|{}|{}", e.eventId(), e.type(), e.sha1()));
        }
    }

    public void deleteHintsBySha(List<String> shaToDelete) {
        try {
            // Failures are logged and swallowed, so callers cannot tell whether the rows were
            // deleted.
            storageEventsDao.deleteEventsBySha1(shaToDelete);
        } catch (SQLException e) {
            log.error("Failed to clean GC hint {}", e.getMessage());
            log.debug("", e);
        }
    }

    @Override
    public void deleteByCursor(long cursorId) {
        try {
            storageEventsDao.deleteByCursor(cursorId);
        } catch (SQLException e) {
            log.error("Failed to clean GC hint {}", e.getMessage());
            log.debug("", e);
        }
    }

}
