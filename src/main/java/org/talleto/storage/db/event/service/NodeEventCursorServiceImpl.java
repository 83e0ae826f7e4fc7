/*
 * Reads and writes the one row each consumer has in node_event_cursor, found by operator id.
 * cursorForOperator maps a row back into a NodeEventCursor, returning null when there is none.
 * Every write goes through update, which wraps SQLException in StorageException. Moving the marker
 * and stamping the update time both take the current clock value at the moment of the call.
 */
package org.talleto.storage.db.event.service;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jfrog.common.ClockUtils;
import org.springframework.stereotype.Service;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorStatus;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorType;
import org.talleto.storage.db.event.model.NodeEventCursor;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * The cursors of the node event consumers in the {@code node_event_cursor} table, one row per operator id.
 */
@Service
public class NodeEventCursorServiceImpl implements NodeEventCursorService {

    private final ArtifactoryJdbcHelper jdbcHelper;

    public NodeEventCursorServiceImpl(ArtifactoryJdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    @Override
    public NodeEventCursor cursorForOperator(String operatorId) {
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults("SELECT event_marker, cursor_type, status, "
                + "last_updated FROM node_event_cursor WHERE operator_id = ?", operatorId)) {
            // A missing row is returned as null rather than raised, so callers must check for it
            // before use.
            if (!rs.next()) {
                return null;
            }
            // The status column may be null, meaning the queue keeps no state. It is mapped to a
            // null status instead of going through valueOf.
            String status = rs.getString(3);
            return NodeEventCursor.builder().operatorId(operatorId).eventMarker(rs.getLong(1))
                    .type(NodeEventCursorType.valueOf(rs.getString(2)))
                    .status(status == null ? null : NodeEventCursorStatus.valueOf(status))
                    .lastUpdated(rs.getLong(4)).build();
        } catch (SQLException e) {
            throw new StorageException("Could not read the cursor of " + operatorId + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void insertCursor(NodeEventCursor cursor) {
        update("INSERT INTO node_event_cursor (operator_id, event_marker, cursor_type, status, last_updated) "
                        + "VALUES (?, ?, ?, ?, ?)", cursor.getOperatorId(), cursor.getEventMarker(), cursor.getType(),
                cursor.getStatus(), cursor.getLastUpdated());
    }

    @Override
    public void updateCursorMarker(String operatorId, long eventMarker) {
        // The marker and last_updated change in one statement, so a moved cursor always carries a
        // fresh update time.
        update("UPDATE node_event_cursor SET event_marker = ?, last_updated = ? WHERE operator_id = ?",
                eventMarker, ClockUtils.epochMillis(), operatorId);
    }

    @Override
    public void updateCursorWithStatus(String operatorId, NodeEventCursorStatus status) {
        update("UPDATE node_event_cursor SET status = ? WHERE operator_id = ?", status, operatorId);
    }

    @Override
    public void updateCursorFromStatusToStatus(String operatorId, NodeEventCursorStatus sourceStatus,
            NodeEventCursorStatus targetStatus) {
        // This acts as a compare-and-set: the status changes only when the current one is
        // sourceStatus, and otherwise no row is changed. A null sourceStatus matches no row, since
        // SQL equality with null is never true.
        update("UPDATE node_event_cursor SET status = ? WHERE operator_id = ? AND status = ?", targetStatus,
                operatorId, sourceStatus);
    }

    @Override
    public void updateCursorLastUpdated(String operatorId) {
        update("UPDATE node_event_cursor SET last_updated = ? WHERE operator_id = ?", ClockUtils.epochMillis(),
                operatorId);
    }

    @Override
    public void deleteCursor(String operatorId) {
        update("DELETE FROM node_event_cursor WHERE operator_id = ?", operatorId);
    }

    /**
     * The number of rows changed is not checked, so writes for an unknown operator id have no
     * effect and raise no error.
     */
    private void update(String sql, Object... params) {
        try {
            jdbcHelper.executeUpdate(sql, params);
        } catch (SQLException e) {
            throw new StorageException("Could not write the node event cursors: " + e.getMessage(), e);
        }
    }
}
