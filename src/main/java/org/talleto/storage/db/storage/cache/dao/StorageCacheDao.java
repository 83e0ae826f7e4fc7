package org.talleto.storage.db.storage.cache.dao;

import java.util.List;
import java.util.Set;

import org.talleto.storage.db.storage.cache.entity.StorageDbCacheEntity;

/**
 * The storage cache table: JSON values by type and key. Failures are raised as
 * {@link org.talleto.storage.StorageException}.
 */
public interface StorageCacheDao {

    /**
     * The entry of the type and key, or null.
     */
    StorageDbCacheEntity getByTypeAndKey(String type, String key);

    /**
     * All entries of the type.
     */
    List<StorageDbCacheEntity> getByType(String type);

    /**
     * Inserts a new entry.
     */
    void save(StorageDbCacheEntity entity);

    /**
     * Replaces the value and calculation time of the entry with the same type and key.
     */
    void update(StorageDbCacheEntity entity);

    /**
     * Deletes the entry of the type and key; returns the rows deleted.
     */
    int delete(String type, String key);

    /**
     * Deletes the entries of the type with these keys; returns the rows deleted.
     */
    int delete(String type, Set<String> keys);

    /**
     * Deletes the entries of the type calculated before the time (epoch millis); returns the rows deleted.
     */
    int delete(String type, long calculatedBefore);

    /**
     * The number of entries of the type, or of all types when null.
     */
    int size(String type);
}
