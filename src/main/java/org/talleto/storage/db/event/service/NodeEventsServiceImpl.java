/*
 * Appends node events to node_events and reads them back in event id order. appendEvent inserts
 * the row and gets its id from the insert, then reports the event to each available EventsMetrics
 * bean. The read methods build optional repository and file suffix filters into the SQL, adding
 * their parameters in the same order as the placeholders. All queries go through select or
 * longValue, which wrap SQLException in StorageException.
 */
package org.talleto.storage.db.event.service;

import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.common.ClockUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.talleto.event.EventType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.event.EventInfo;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.event.EventsService;

/**
 * The node event log in the {@code node_events} table: the event id orders the log; the repository key is
 * kept beside the full path to read one repository's events; the hints are one text, a hint a line.
 */
@Service
public class NodeEventsServiceImpl implements EventsService {

    /**
     * The column order fixes the indexes 1 to 5 that select reads.
     */
    private static final String COLUMNS = "SELECT event_id, event_time, event_type, path, hints FROM node_events";

    private final ArtifactoryJdbcHelper jdbcHelper;
    /**
     * The provider lets the service run with no EventsMetrics bean; forEach then reports to none.
     */
    private final ObjectProvider<EventsMetrics> eventsMetrics;

    public NodeEventsServiceImpl(ArtifactoryJdbcHelper jdbcHelper, ObjectProvider<EventsMetrics> eventsMetrics) {
        this.jdbcHelper = jdbcHelper;
        this.eventsMetrics = eventsMetrics;
    }

    @Override
    public EventInfo appendEvent(EventType type, RepoPath repoPath, @Nullable Set<String> hints) {
        long now = ClockUtils.epochMillis();
        String path = repoPath.toPath();
        // Hints are joined with newlines into one text, and an empty set is stored as null, just
        // like a null set, so both read back as null through hints().
        String hintsText = hints == null || hints.isEmpty() ? null : String.join("\n", hints);
        // RETURNING hands back the id the table generated, and the row's time is the same now
        // value that is put into the returned event.
        long id = longValue("INSERT INTO node_events (event_time, event_type, repo_key, path, hints) "
                + "VALUES (?, ?, ?, ?, ?) RETURNING event_id", now, type, repoPath.getRepoKey(), path, hintsText);
        // The returned event carries the hints set as given, not the stored text.
        EventInfo event = new EventInfo(id, now, type, path, hints);
        eventsMetrics.forEach(metrics -> metrics.reportEvent(event));
        return event;
    }

    @Override
    public List<EventInfo> getEventsAfter(long eventId, @Nullable String repoKey, @Nullable String fileSuffix,
            int limit, String cursorType) {
        // The id parameter comes first, filters appends the repository and suffix values, and add
        // puts the limit last, matching the order of the placeholders.
        List<Object> params = new ArrayList<>(List.of(eventId));
        return select(COLUMNS + " WHERE event_id > ?" + filters(repoKey, fileSuffix, params)
                + " ORDER BY event_id LIMIT ?", add(params, limit));
    }

    @Override
    public int countEventsAfter(long eventId, @Nullable String repoKey, @Nullable String fileSuffix) {
        List<Object> params = new ArrayList<>(List.of(eventId));
        return (int) longValue("SELECT COUNT(*) FROM node_events WHERE event_id > ?"
                + filters(repoKey, fileSuffix, params), params.toArray());
    }

    @Override
    public long getEventsCount() {
        return longValue("SELECT COUNT(*) FROM node_events");
    }

    @Override
    public long getFirstEventLogId(String repoKey) {
        // COALESCE turns the empty MIN of a repository without events into -1 instead of null.
        return longValue("SELECT COALESCE(MIN(event_id), -1) FROM node_events WHERE repo_key = ?", repoKey);
    }

    @Override
    public long getLastEventLogId() {
        return longValue("SELECT COALESCE(MAX(event_id), -1) FROM node_events");
    }

    @Override
    public long getFirstEventIdAfterProvidedTimestamp(long timestamp, String queueName, String cursorType) {
        // Only events strictly after the timestamp count, and -1 means there is none.
        return longValue("SELECT COALESCE(MIN(event_id), -1) FROM node_events WHERE event_time > ?", timestamp);
    }

    @Override
    public Stream<EventInfo> getEventsSince(long timestamp, int limit) {
        // Ordering by time and then id keeps events with equal times in log order.
        return select(COLUMNS + " WHERE event_time > ? ORDER BY event_time, event_id LIMIT ?",
                List.of(timestamp, limit)).stream();
    }

    private static String filters(@Nullable String repoKey, @Nullable String fileSuffix, List<Object> params) {
        StringBuilder sql = new StringBuilder();
        // isNotEmpty treats both null and "" as no filter.
        if (StringUtils.isNotEmpty(repoKey)) {
            sql.append(" AND repo_key = ?");
            params.add(repoKey);
        }
        if (StringUtils.isNotEmpty(fileSuffix)) {
            sql.append(" AND path LIKE ?");
            // The backslash is doubled first, so the escapes added for % and _ are not doubled
            // again. For example, "a_b.jar" becomes the pattern "%a\_b.jar", which matches paths
            // ending in that text.
            params.add("%" + fileSuffix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_"));
        }
        return sql.toString();
    }

    private static List<Object> add(List<Object> params, Object param) {
        params.add(param);
        return params;
    }

    private List<EventInfo> select(String sql, List<Object> params) {
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(sql, params.toArray())) {
            List<EventInfo> events = new ArrayList<>();
            while (rs.next()) {
                events.add(new EventInfo(rs.getLong(1), rs.getLong(2), EventType.valueOf(rs.getString(3)),
                        rs.getString(4), hints(rs.getString(5))));
            }
            return events;
        } catch (SQLException e) {
            throw new StorageException("Could not read the node events: " + e.getMessage(), e);
        }
    }

    /**
     * @return the hints of the stored text, null when there are none
     */
    @Nullable
    public static Set<String> hints(@Nullable String text) {
        // Splitting on newlines reverses what appendEvent joined, and LinkedHashSet keeps the
        // stored order while dropping repeats.
        return text == null ? null : new LinkedHashSet<>(List.of(text.split("\n")));
    }

    private long longValue(String sql, Object... params) {
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(sql, params)) {
            // A query that returns no row yields -1.
            return rs.next() ? rs.getLong(1) : -1;
        } catch (SQLException e) {
            throw new StorageException("Could not read the node events: " + e.getMessage(), e);
        }
    }
}
