/*
 * Writes and prunes outbound request rows in outbound_request_logs through the JDBC helper.
 * SQLException is passed to the caller unchanged, as the interface declares. Pruning goes through
 * ChunkedDelete on request_time.
 */
package org.talleto.storage.db.devopsagent.requestlog.dao;

import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.talleto.storage.db.devopsagent.ChunkedDelete;
import org.talleto.storage.db.devopsagent.requestlog.entity.OutboundRequestLogRow;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.springframework.stereotype.Repository;

/**
 * The outbound_request_logs table over JDBC.
 */
@Repository
@RequiredArgsConstructor
public class OutboundRequestLogDaoImpl implements OutboundRequestLogDao {

    private final ArtifactoryJdbcHelper jdbcHelper;

    @Override
    public void insertBatch(List<OutboundRequestLogRow> rows) throws SQLException {
        // One parameter array per row, in the column order of the insert.
        jdbcHelper.executeBulkUpdate("INSERT INTO outbound_request_logs (request_time, trace_id, repo_key, "
                + "http_method, request_url, status_code, duration_ms) VALUES (?, ?, ?, ?, ?, ?, ?)", rows.stream()
                .map(r -> new Object[]{r.requestTime(), r.traceId(), r.repoKey(), r.httpMethod(), r.requestUrl(),
                        r.statusCode(), r.durationMs()}).toList());
    }

    @Override
    public int deleteOlderThanChunked(long cutoffMs, int batchSize, long perBatchSleepMs) throws SQLException {
        // An interrupt during a pause between chunks ends early and returns the rows deleted so
        // far.
        return ChunkedDelete.run(jdbcHelper, "outbound_request_logs", "request_time", cutoffMs, batchSize,
                perBatchSleepMs);
    }
}
