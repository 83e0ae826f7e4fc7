package org.talleto.storage.db.devopsagent.errorcatalog.dao;

import java.util.List;

import org.talleto.storage.db.devopsagent.errorcatalog.model.RawEventInsertRequest;

/**
 * The error catalog table: one row per logged error. Failures are raised as unchecked exceptions.
 */
public interface ErrorCatalogDao {

    /**
     * Inserts the rows in one batch (nothing for an empty list).
     */
    void insertBatch(List<RawEventInsertRequest> rows);

    /**
     * Deletes the rows that occurred before the time (epoch millis), at most {@code batchSize} rows per
     * statement with a pause of {@code perBatchSleepMs} between statements; returns the rows deleted.
     */
    int deleteOlderThanChunked(long cutoffMs, int batchSize, long perBatchSleepMs);
}
