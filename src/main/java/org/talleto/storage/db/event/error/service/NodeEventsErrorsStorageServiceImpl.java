/*
 * Keeps the errors of node event consumers in node_event_errors through the JDBC helper, keyed
 * either by row id or by event category, event type, full path and operation key. Reads that build
 * NodeEventsErrorInfo go through select, and every write goes through update, which places the
 * eleven column values before any WHERE parameters. Both wrap SQLException in StorageException.
 * The two EventAndErrorInfoDao reads instead let SQLException reach the caller and join each error
 * with its event row to recover the event's hints.
 */
package org.talleto.storage.db.event.error.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.talleto.event.EventType;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.event.EventInfo;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.event.error.dao.EventAndErrorInfoDao;
import org.talleto.storage.db.event.error.model.EventAndErrorInfo;
import org.talleto.storage.db.event.error.model.NodeEventsErrorInfo;
import org.talleto.storage.db.event.service.NodeEventsServiceImpl;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * The failed node events in the {@code node_event_errors} table; the path is kept as the full path, with the
 * repository key beside it. Read joined with the event log, the errors carry the hints of their events.
 */
@Service
public class NodeEventsErrorsStorageServiceImpl implements NodeEventsErrorsStorageService, EventAndErrorInfoDao {

    /**
     * The column order fixes the indexes 1 to 10 that select reads, so a change here must be
     * matched there.
     */
    private static final String COLUMNS = "SELECT event_category, operation_key, event_type, path, event_id, "
            + "event_time, error_count, error_message, first_error_time, last_error_time FROM node_event_errors";
    /**
     * The four placeholders take category, event type, full path and operation key in that order,
     * and callers append their parameters in the same order.
     */
    private static final String BY_EVENT = " WHERE event_category = ? AND event_type = ? AND path = ?"
            + " AND operation_key = ?";
    /**
     * The eleven placeholders follow the order of the array built by values(), which update puts
     * first in its parameters.
     */
    private static final String SET = "SET event_category = ?, operation_key = ?, event_type = ?, repo_key = ?, "
            + "path = ?, event_id = ?, event_time = ?, error_count = ?, error_message = ?, first_error_time = ?, "
            + "last_error_time = ?";

    private final ArtifactoryJdbcHelper jdbcHelper;

    public NodeEventsErrorsStorageServiceImpl(ArtifactoryJdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    @Override
    public Optional<NodeEventsErrorInfo> getError(String eventCategory, EventType eventType, String path,
            String operationKey) {
        // Ordering by error_id with LIMIT 1 returns the oldest row if several share the same key.
        return select(COLUMNS + BY_EVENT + " ORDER BY error_id LIMIT 1", eventCategory, eventType, path,
                operationKey).stream().findFirst();
    }

    @Override
    public List<NodeEventsErrorInfo> getErrors(String eventCategory, String operationKey, int limit) {
        // A negative limit is bound as null instead of as the number.
        return select(COLUMNS + " WHERE event_category = ? AND operation_key = ? ORDER BY error_id LIMIT ?",
                eventCategory, operationKey, limit < 0 ? null : limit);
    }

    @Override
    public void add(NodeEventsErrorInfo errorInfo) {
        // The column list follows the order of values(), so repo_key is filled from the path's
        // repository key.
        update("INSERT INTO node_event_errors (event_category, operation_key, event_type, repo_key, path, "
                + "event_id, event_time, error_count, error_message, first_error_time, last_error_time) VALUES "
                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values(errorInfo));
    }

    @Override
    public void update(NodeEventsErrorInfo errorInfo) {
        // The parameters are the 11 values, then the same key taken from the info, so the key
        // columns are rewritten with their own values and only the counts, times and message
        // change.
        update("UPDATE node_event_errors " + SET + BY_EVENT, values(errorInfo), errorInfo.getEventCategory(),
                errorInfo.getEventType(), path(errorInfo), errorInfo.getOperationKey());
    }

    @Override
    public void updateById(NodeEventsErrorInfo errorInfo, long errorId) {
        // Because the row is found by id, this form can also move an error to a different
        // category, type, path or operation key.
        update("UPDATE node_event_errors " + SET + " WHERE error_id = ?", values(errorInfo), errorId);
    }

    @Override
    public void delete(NodeEventsErrorInfo errorInfo) {
        // The path is turned into the same full path text that add stores, so the WHERE clause can
        // match it.
        delete(errorInfo.getEventCategory(), errorInfo.getEventType(), path(errorInfo), errorInfo.getOperationKey());
    }

    @Override
    public void delete(long errorId) {
        // The id is wrapped in an array because update takes its first group of parameters as an
        // array; the trailing group is empty here.
        update("DELETE FROM node_event_errors WHERE error_id = ?", new Object[]{errorId});
    }

    @Override
    public void delete(String eventCategory, EventType eventType, String path, String operationKey) {
        // The path given here must be the full path text, as stored by add, or no row matches.
        update("DELETE FROM node_event_errors" + BY_EVENT, new Object[]{eventCategory, eventType, path, operationKey});
    }

    @Override
    public void deleteAll(String eventCategory, String operationKey) {
        update("DELETE FROM node_event_errors WHERE event_category = ? AND operation_key = ?",
                new Object[]{eventCategory, operationKey});
    }

    @Override
    public List<ErroneousRepo> getErroneousRepos() {
        // DISTINCT returns each repository and category pair once. An error stored without a path
        // has a null repo_key and shows up with a null repository.
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(
                "SELECT DISTINCT repo_key, event_category FROM node_event_errors")) {
            List<ErroneousRepo> repos = new ArrayList<>();
            while (rs.next()) {
                repos.add(new ErroneousRepo(rs.getString(1), rs.getString(2)));
            }
            return repos;
        } catch (SQLException e) {
            throw new StorageException("Could not read the node event errors: " + e.getMessage(), e);
        }
    }

    @Override
    public int getErrorCount(String eventCategory, String operationKey) throws SQLException {
        // COUNT(*) always yields one row, so the result is read without checking the return of
        // next().
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults("SELECT COUNT(*) FROM node_event_errors "
                + "WHERE event_category = ? AND operation_key = ?", eventCategory, operationKey)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Override
    public List<EventAndErrorInfo> loadErrorEvents(String eventCategory, String operationKey, int limit)
            throws SQLException {
        // The LEFT JOIN keeps an error whose event row no longer exists, and its hints are then
        // null. Ordering by event id and then error id yields errors in event order.
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults("SELECT e.error_id, e.event_id, e.event_time, "
                        + "e.event_type, e.path, n.hints, e.error_count, e.first_error_time FROM node_event_errors e "
                        + "LEFT JOIN node_events n ON n.event_id = e.event_id WHERE e.event_category = ? "
                        + "AND e.operation_key = ? ORDER BY e.event_id, e.error_id LIMIT ?", eventCategory,
                operationKey, limit < 0 ? null : limit)) {
            List<EventAndErrorInfo> errors = new ArrayList<>();
            while (rs.next()) {
                // EventType.valueOf throws IllegalArgumentException when a stored type name
                // matches no constant.
                EventInfo event = new EventInfo(rs.getLong(2), rs.getLong(3), EventType.valueOf(rs.getString(4)),
                        rs.getString(5), NodeEventsServiceImpl.hints(rs.getString(6)));
                // The error count and first failure time come from the error row, not from the
                // event.
                errors.add(new EventAndErrorInfo(rs.getLong(1), event, rs.getInt(7), rs.getLong(8)));
            }
            return errors;
        }
    }

    private static String path(NodeEventsErrorInfo errorInfo) {
        // A null path stays null and is bound as a null parameter.
        return errorInfo.getPath() == null ? null : errorInfo.getPath().toPath();
    }

    private static Object[] values(NodeEventsErrorInfo e) {
        // The order must match the column list of add and of SET. The repository key is derived
        // from the path, so the two never disagree.
        return new Object[]{e.getEventCategory(), e.getOperationKey(), e.getEventType(),
                e.getPath() == null ? null : e.getPath().getRepoKey(), path(e), e.getEventId(), e.getEventTime(),
                e.getErrorCount(), e.getErrorMessage(), e.getFirstErrorTime(), e.getLastErrorTime()};
    }

    private List<NodeEventsErrorInfo> select(String sql, Object... params) {
        // The row is rebuilt from the full path text, and the repository key comes from the path
        // rather than from the repo_key column.
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(sql, params)) {
            List<NodeEventsErrorInfo> errors = new ArrayList<>();
            while (rs.next()) {
                errors.add(NodeEventsErrorInfo.builder().eventCategory(rs.getString(1)).operationKey(rs.getString(2))
                        .eventType(EventType.valueOf(rs.getString(3))).path(RepoPathFactory.create(rs.getString(4)))
                        .eventId(rs.getLong(5)).eventTime(rs.getLong(6)).errorCount(rs.getInt(7))
                        .errorMessage(rs.getString(8)).firstErrorTime(rs.getLong(9)).lastErrorTime(rs.getLong(10))
                        .build());
            }
            return errors;
        } catch (SQLException e) {
            throw new StorageException("Could not read the node event errors: " + e.getMessage(), e);
        }
    }

    private void update(String sql, Object[] values, Object... more) {
        // The two groups are joined into one array. For example, update passes 11 values and 4 key
        // parts, which gives 15 parameters for 11 SET and 4 WHERE placeholders.
        Object[] params = new Object[values.length + more.length];
        System.arraycopy(values, 0, params, 0, values.length);
        System.arraycopy(more, 0, params, values.length, more.length);
        try {
            // The number of rows changed is not checked, so an update or delete whose key matches
            // nothing ends without an error.
            jdbcHelper.executeUpdate(sql, params);
        } catch (SQLException e) {
            throw new StorageException("Could not write the node event errors: " + e.getMessage(), e);
        }
    }
}
