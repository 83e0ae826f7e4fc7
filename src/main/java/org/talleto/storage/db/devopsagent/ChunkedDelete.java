package org.talleto.storage.db.devopsagent;

import java.sql.SQLException;

import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * Deletes the rows of a table whose time column is before a cut-off, at most a batch per statement, with a
 * pause between statements, until a statement deletes less than a batch.
 */
public final class ChunkedDelete {

    private ChunkedDelete() {
    }

    /**
     * @param table      a table of the schema, with an {@code id} key
     * @param timeColumn its time column (epoch millis)
     * @return the rows deleted
     */
    public static int run(ArtifactoryJdbcHelper jdbcHelper, String table, String timeColumn, long cutoffMs,
            int batchSize, long perBatchSleepMs) throws SQLException {
        String sql = "DELETE FROM " + table + " WHERE id IN (SELECT id FROM " + table + " WHERE " + timeColumn
                + " < ? LIMIT ?)";
        int total = 0;
        while (true) {
            int deleted = jdbcHelper.executeUpdate(sql, cutoffMs, Math.max(1, batchSize));
            total += deleted;
            if (deleted < Math.max(1, batchSize)) {
                return total;
            }
            if (perBatchSleepMs > 0) {
                try {
                    Thread.sleep(perBatchSleepMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return total;
                }
            }
        }
    }
}
