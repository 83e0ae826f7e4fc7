package org.talleto.storage.db.devopsagent.requestlog.dao;

import java.sql.SQLException;
import java.util.List;

import org.talleto.storage.db.devopsagent.requestlog.entity.OutboundRequestLogRow;

/**
 * The outbound request log table.
 */
public interface OutboundRequestLogDao {

    /**
     * Inserts the rows in one batch (nothing for an empty list).
     */
    void insertBatch(List<OutboundRequestLogRow> rows) throws SQLException;

    /**
     * Deletes the rows of requests before the time (epoch millis), at most {@code batchSize} rows per statement
     * with a pause of {@code perBatchSleepMs} between statements; returns the rows deleted.
     */
    int deleteOlderThanChunked(long cutoffMs, int batchSize, long perBatchSleepMs) throws SQLException;
}
