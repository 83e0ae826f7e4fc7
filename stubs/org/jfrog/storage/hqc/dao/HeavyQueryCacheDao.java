// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.hqc.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;

/**
 * The heavy query cache table {@code heavy_query_cache}: one row per entry type and key, with the value as
 * JSON bytes and the time (epoch millis) the entry expires.
 * <pre>
 * heavy_query_cache(id BIGINT PRIMARY KEY, hqc_type VARCHAR(255), entry_key VARCHAR(1024), cache_value BYTEA,
 *                   created BIGINT, expiry BIGINT, UNIQUE (hqc_type, entry_key))
 * </pre>
 */
public class HeavyQueryCacheDao {

    private static final String TABLE = "heavy_query_cache";

    private final JdbcHelper jdbcHelper;
    private final DbType dbType;
    private long dbOperationsBulkSize = 1000;

    public HeavyQueryCacheDao(JdbcHelper jdbcHelper, DbType dbType) {
        this.jdbcHelper = jdbcHelper;
        this.dbType = dbType;
    }

    /**
     * At most this many rows are deleted per statement when expired entries are dropped.
     */
    public void setDbOperationsBulkSize(long dbOperationsBulkSize) {
        this.dbOperationsBulkSize = Math.max(1, dbOperationsBulkSize);
    }

    /**
     * The entry of the type and key, expired or not.
     */
    public Optional<Entry> find(String hqcType, String entryKey) throws SQLException {
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults("SELECT id, cache_value, created, expiry FROM " + TABLE
                + " WHERE hqc_type = ? AND entry_key = ?", hqcType, entryKey)) {
            if (!rs.next()) {
                return Optional.empty();
            }
            return Optional.of(new Entry(rs.getLong(1), hqcType, entryKey, rs.getBytes(2), rs.getLong(3), rs.getLong(4)));
        }
    }

    /**
     * Stores the entry, replacing the one of the same type and key.
     */
    public void save(Entry entry) throws SQLException {
        jdbcHelper.executeUpdate("DELETE FROM " + TABLE + " WHERE hqc_type = ? AND entry_key = ?", entry.hqcType(),
                entry.entryKey());
        jdbcHelper.executeUpdate("INSERT INTO " + TABLE + " (id, hqc_type, entry_key, cache_value, created, expiry)"
                        + " VALUES (?, ?, ?, ?, ?, ?)", entry.id(), entry.hqcType(), entry.entryKey(), entry.value(),
                entry.created(), entry.expiry());
    }

    /**
     * Deletes the entry of the type and key; returns the rows deleted.
     */
    public int delete(String hqcType, String entryKey) throws SQLException {
        return jdbcHelper.executeUpdate("DELETE FROM " + TABLE + " WHERE hqc_type = ? AND entry_key = ?", hqcType,
                entryKey);
    }

    /**
     * Deletes every entry of the type; returns the rows deleted.
     */
    public int deleteByType(String hqcType) throws SQLException {
        return jdbcHelper.executeUpdate("DELETE FROM " + TABLE + " WHERE hqc_type = ?", hqcType);
    }

    /**
     * Deletes the entries that expired before the time, in statements of at most the bulk size; returns the
     * rows deleted.
     */
    public int deleteExpired(long now) throws SQLException {
        int total = 0;
        int deleted;
        do {
            String sql = dbType == DbType.POSTGRESQL
                    ? "DELETE FROM " + TABLE + " WHERE id IN (SELECT id FROM " + TABLE + " WHERE expiry < ? LIMIT ?)"
                    : "DELETE FROM " + TABLE + " WHERE expiry < ?";
            deleted = dbType == DbType.POSTGRESQL
                    ? jdbcHelper.executeUpdate(sql, now, dbOperationsBulkSize)
                    : jdbcHelper.executeUpdate(sql, now);
            total += deleted;
        } while (dbType == DbType.POSTGRESQL && deleted >= dbOperationsBulkSize);
        return total;
    }

    /**
     * A cache entry: row id, type, key, value (JSON bytes), and when it was made and expires (epoch millis).
     */
    public record Entry(long id, String hqcType, String entryKey, byte[] value, long created, long expiry) {
    }
}
