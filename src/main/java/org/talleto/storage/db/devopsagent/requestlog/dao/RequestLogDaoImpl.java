/*
 * Deletes aged rows of the inbound request log by handing the request_logs table, its request_time
 * column and the caller's cutoff, batch size and pause to the shared chunked delete.
 */
package org.talleto.storage.db.devopsagent.requestlog.dao;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.talleto.storage.db.devopsagent.ChunkedDelete;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.springframework.stereotype.Repository;

/**
 * The request_logs table over JDBC.
 */
@Repository
@RequiredArgsConstructor
public class RequestLogDaoImpl implements RequestLogDao {

    private final ArtifactoryJdbcHelper jdbcHelper;

    @Override
    public int deleteOlderThanChunked(long cutoffMs, int batchSize, long perBatchSleepMs) throws SQLException {
        // The cutoff applies to request_time, and the count that ChunkedDelete returns is passed
        // back unchanged.
        return ChunkedDelete.run(jdbcHelper, "request_logs", "request_time", cutoffMs, batchSize, perBatchSleepMs);
    }
}
