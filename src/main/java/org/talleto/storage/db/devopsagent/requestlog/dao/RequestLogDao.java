package org.talleto.storage.db.devopsagent.requestlog.dao;

import java.sql.SQLException;

/**
 * The inbound request log table.
 */
public interface RequestLogDao {

    /**
     * Deletes the rows of requests before the time (epoch millis), at most {@code batchSize} rows per statement
     * with a pause of {@code perBatchSleepMs} between statements; returns the rows deleted.
     */
    int deleteOlderThanChunked(long cutoffMs, int batchSize, long perBatchSleepMs) throws SQLException;
}
