/*
 * Reads and writes storage_cache rows through the JDBC helper. Each read shares the SELECT prefix
 * and goes through select, which maps the four columns by position. Each write goes through
 * update. Both wrap SQLException in StorageException with a message naming the operation.
 */
package org.talleto.storage.db.storage.cache.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.storage.cache.entity.StorageDbCacheEntity;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * The storage_cache table over JDBC.
 */
@Repository
@RequiredArgsConstructor
public class StorageCacheDaoImpl implements StorageCacheDao {
    /**
     * The trailing space lets callers append a WHERE clause directly.
     */
    private static final String SELECT = "SELECT cache_type, cache_key, cache_value, calculation_time FROM storage_cache ";

    private final ArtifactoryJdbcHelper jdbcHelper;

    @Override
    public StorageDbCacheEntity getByTypeAndKey(String type, String key) {
        List<StorageDbCacheEntity> found = select(SELECT + "WHERE cache_type = ? AND cache_key = ?", type, key);
        // Takes the first row the query returns and gives null when no row matches.
        return found.isEmpty() ? null : found.getFirst();
    }

    @Override
    public List<StorageDbCacheEntity> getByType(String type) {
        return select(SELECT + "WHERE cache_type = ? ORDER BY cache_key", type);
    }

    @Override
    public void save(StorageDbCacheEntity entity) {
        // A plain insert with no conflict handling; replacing an existing entry is the job of
        // update.
        update("INSERT INTO storage_cache (cache_type, cache_key, cache_value, calculation_time) VALUES (?, ?, ?, ?)",
                entity.type(), entity.key(), entity.value(), entity.calculationTimestamp());
    }

    @Override
    public void update(StorageDbCacheEntity entity) {
        // Changes nothing when no row matches the type and key, and the caller cannot tell,
        // because the count is dropped.
        update("UPDATE storage_cache SET cache_value = ?, calculation_time = ? WHERE cache_type = ? AND cache_key = ?",
                entity.value(), entity.calculationTimestamp(), entity.type(), entity.key());
    }

    @Override
    public int delete(String type, String key) {
        return update("DELETE FROM storage_cache WHERE cache_type = ? AND cache_key = ?", type, key);
    }

    @Override
    public int delete(String type, Set<String> keys) {
        // All keys go as one array parameter matched with ANY, so one statement covers a set of
        // any size. An empty set matches no row and deletes nothing.
        return update("DELETE FROM storage_cache WHERE cache_type = ? AND cache_key = ANY (?)", type,
                keys.toArray(new String[0]));
    }

    @Override
    public int delete(String type, long calculatedBefore) {
        // The comparison is strict: an entry calculated exactly at calculatedBefore is kept.
        return update("DELETE FROM storage_cache WHERE cache_type = ? AND calculation_time < ?", type, calculatedBefore);
    }

    @Override
    public int size(String type) {
        // A null type counts every row; otherwise only rows of that type are counted.
        try (ResultSet rs = type == null ? jdbcHelper.executeSelectForSmallResults("SELECT COUNT(*) FROM storage_cache")
                : jdbcHelper.executeSelectForSmallResults("SELECT COUNT(*) FROM storage_cache WHERE cache_type = ?", type)) {
            // COUNT(*) always yields exactly one row, so the first next() lands on it.
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new StorageException("Could not count the storage cache: " + e.getMessage(), e);
        }
    }

    private List<StorageDbCacheEntity> select(String sql, Object... params) {
        List<StorageDbCacheEntity> entities = new ArrayList<>();
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(sql, params)) {
            while (rs.next()) {
                entities.add(new StorageDbCacheEntity(rs.getString(1), rs.getString(2), rs.getString(3), rs.getLong(4)));
            }
        } catch (SQLException e) {
            throw new StorageException("Could not read the storage cache: " + e.getMessage(), e);
        }
        return entities;
    }

    private int update(String sql, Object... params) {
        try {
            return jdbcHelper.executeUpdate(sql, params);
        } catch (SQLException e) {
            throw new StorageException("Could not write the storage cache: " + e.getMessage(), e);
        }
    }
}
