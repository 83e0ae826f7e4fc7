/*
 * Stores and pages binary storage events through the JDBC helper. Readers walk the table by event
 * id: loadEventsByParams returns the next page after a cursor id, and deleteByCursor then removes
 * everything up to the last id handled, so ids act as a processing cursor.
 */
package org.talleto.storage.db.binstore.service.cleanup.events;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;
import org.talleto.event.EventType;
import org.talleto.storage.binstore.service.cleanup.events.StorageEventInfo;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * The storage_events table over JDBC; the database gives each inserted event its id.
 */
@Repository
@RequiredArgsConstructor
public class StorageEventsDaoImpl implements StorageEventsDao {

    private final ArtifactoryJdbcHelper jdbcHelper;

    @Override
    public long getEventsCount() throws SQLException {
        return count("SELECT COUNT(*) FROM storage_events");
    }

    @Override
    public void createBulk(List<StorageEventInfo> events) throws SQLException {
        // Values follow the column list; event_id is left to the database.
        jdbcHelper.executeBulkUpdate("INSERT INTO storage_events (event_time, event_type, sha1, sha256, bin_length) "
                + "VALUES (?, ?, ?, ?, ?)", events.stream()
                .map(e -> new Object[]{e.timestamp(), e.type(), e.sha1(), e.sha256(), e.size()}).toList());
    }

    @Override
    public List<StorageEventInfo> loadEventsByParams(long eventId, int limit) throws SQLException {
        List<StorageEventInfo> events = new ArrayList<>();
        // With eventId 0 and limit 100 this returns ids above 0 in ascending order, up to 100
        // rows; the caller passes the last id read to get the next page.
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults("SELECT event_id, event_time, event_type, sha1, "
                + "sha256, bin_length FROM storage_events WHERE event_id > ? ORDER BY event_id LIMIT ?", eventId, limit)) {
            while (rs.next()) {
                // The stored type must be an EventType constant name, otherwise valueOf throws
                // IllegalArgumentException.
                events.add(new StorageEventInfo(rs.getLong(1), rs.getLong(2), EventType.valueOf(rs.getString(3)),
                        rs.getString(4), rs.getString(5), rs.getLong(6)));
            }
        }
        return events;
    }

    @Override
    public int countEventsByParams(long eventId) throws SQLException {
        return (int) count("SELECT COUNT(*) FROM storage_events WHERE event_id > ?", eventId);
    }

    @Override
    public int deleteEventsBySha1(List<String> sha1s) throws SQLException {
        // The array is cast to Object so it binds as the single array parameter rather than
        // spreading into the varargs.
        return jdbcHelper.executeUpdate("DELETE FROM storage_events WHERE sha1 = ANY (?)",
                (Object) sha1s.toArray(new String[0]));
    }

    @Override
    public int deleteByCursor(long eventId) throws SQLException {
        return jdbcHelper.executeUpdate("DELETE FROM storage_events WHERE event_id <= ?", eventId);
    }

    private long count(String sql, Object... params) throws SQLException {
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(sql, params)) {
            // A COUNT query without grouping always yields one row, read from its first column.
            rs.next();
            return rs.getLong(1);
        }
    }
}
