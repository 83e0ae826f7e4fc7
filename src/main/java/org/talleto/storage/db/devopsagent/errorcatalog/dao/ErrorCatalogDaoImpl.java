/*
 * Writes and prunes logged error rows in error_catalog through the JDBC helper. Every SQLException
 * becomes the unchecked StorageException the interface promises, with the cause kept. Pruning
 * reuses ChunkedDelete on the occurred_at column.
 */
package org.talleto.storage.db.devopsagent.errorcatalog.dao;

import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.talleto.storage.StorageException;
import org.talleto.storage.db.devopsagent.ChunkedDelete;
import org.talleto.storage.db.devopsagent.errorcatalog.model.RawEventInsertRequest;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.springframework.stereotype.Repository;

/**
 * The error_catalog table over JDBC.
 */
@Repository
@RequiredArgsConstructor
public class ErrorCatalogDaoImpl implements ErrorCatalogDao {

    private final ArtifactoryJdbcHelper jdbcHelper;

    @Override
    public void insertBatch(List<RawEventInsertRequest> rows) {
        try {
            // Each request becomes one parameter array in column order: template id, occurrence
            // millis, raw message.
            jdbcHelper.executeBulkUpdate("INSERT INTO error_catalog (template_id, occurred_at, raw_message) "
                    + "VALUES (?, ?, ?)", rows.stream()
                    .map(r -> new Object[]{r.templateId(), r.occurredAtMs(), r.rawMessage()}).toList());
        } catch (SQLException e) {
            throw new StorageException("Could not insert error catalog rows: " + e.getMessage(), e);
        }
    }

    @Override
    public int deleteOlderThanChunked(long cutoffMs, int batchSize, long perBatchSleepMs) {
        try {
            // Rows before cutoffMs go in chunks of batchSize; an interrupt during a pause ends
            // early and returns the count so far.
            return ChunkedDelete.run(jdbcHelper, "error_catalog", "occurred_at", cutoffMs, batchSize, perBatchSleepMs);
        } catch (SQLException e) {
            throw new StorageException("Could not delete error catalog rows: " + e.getMessage(), e);
        }
    }
}
