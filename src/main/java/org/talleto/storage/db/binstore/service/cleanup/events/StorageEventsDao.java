package org.talleto.storage.db.binstore.service.cleanup.events;

import java.sql.SQLException;
import java.util.List;

import org.talleto.storage.binstore.service.cleanup.events.StorageEventInfo;

/**
 * The storage events table: binary garbage collection hints, by event id.
 */
public interface StorageEventsDao {

    /**
     * The number of rows.
     */
    long getEventsCount() throws SQLException;

    /**
     * Inserts the events in one batch.
     */
    void createBulk(List<StorageEventInfo> events) throws SQLException;

    /**
     * The events with an id greater than the given one, in id order, at most {@code limit}.
     */
    List<StorageEventInfo> loadEventsByParams(long eventId, int limit) throws SQLException;

    /**
     * The number of events with an id greater than the given one.
     */
    int countEventsByParams(long eventId) throws SQLException;

    /**
     * Deletes the events of the binaries with these SHA-1 checksums; returns the rows deleted.
     */
    int deleteEventsBySha1(List<String> sha1s) throws SQLException;

    /**
     * Deletes the events with an id up to and including the given one; returns the rows deleted.
     */
    int deleteByCursor(long eventId) throws SQLException;
}
