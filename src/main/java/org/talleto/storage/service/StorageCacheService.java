package org.talleto.storage.service;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import lombok.NonNull;

import org.talleto.storage.StorageException;
import org.talleto.storage.db.storage.cache.entity.StorageDbCacheEntity;

/**
 * Cache entries are addressed by a type string plus a key within that type. Values are of type T,
 * and callers pass the expected class for reading them back.
 */
public interface StorageCacheService<T> {

    /**
     * Get the cached value for the given type and key.
     *
     * @param type the type of the cache entry
     * @param key  the key of the cache entry
     * @return the cached value if found, otherwise empty
     * @throws StorageException if there is an error while retrieving the value from the cache
     */
    @Nonnull
    Optional<StorageCacheEntry<T>> get(@NonNull String type, @NonNull String key, @NonNull Class<T> expectedType);

    /**
     * Get all cached values for the given type.
     *
     * @param type the type of the cache entries
     * @return the list of cached values found, otherwise empty
     * @throws StorageException if there is an error while retrieving the value from the cache
     */
    @Nonnull
    Optional<List<StorageCacheEntry<T>>> get(@NonNull String type, @NonNull Class<T> expectedType);

    /**
     * Put a value into the cache for the given type and key unconditionally. An existing entry for the same type and key, is
     * replaced.
     *
     * @param type  the type of the cache entry
     * @param key   the key of the cache entry
     * @param value the value to be cached
     * @throws StorageException if there is an error while storing the value into the cache
     * @see StorageCacheService#putConditionally(String, String, T, Predicate) to conditionally overwrite existing entries
     */
    default void put(@NonNull String type, @NonNull String key, @NonNull T value) {
        // A null predicate means no condition, so any existing entry for the type and key is
        // always replaced.
        putConditionally(type, key, value, null);
    }

    /**
     * Put a value into the cache for the given type and key, conditionally.
     *
     * @param type              the type of the cache entry
     * @param key               the key of the cache entry
     * @param value             the value to be cached
     * @param overwriteExisting a conditional predicate to only overwrite an existing entry, or null to always overwrite
     * @throws StorageException if there is an error while storing the value into the cache
     */
    void putConditionally(@NonNull String type, @NonNull String key, @NonNull T value, @Nullable Predicate<@NonNull StorageDbCacheEntity> overwriteExisting);

    /**
     * Remove the cache entry for the given type and key.
     *
     * @param type the type of the cache entry
     * @param key  the key of the cache entry
     * @throws StorageException if there is an error while removing the cache entry
     */
    void remove(@NonNull String type, @NonNull String key);

    /**
     * Remove cache entries for the given type and keys
     *
     * @param type the type of the cache entries
     * @param keys the keys of the cache entries
     * @return the number of deleted entries
     * @throws StorageException if there is an error while removing the cache entries
     */
    int remove(@NonNull String type, @NonNull Set<String> keys);

    /**
     * Remove cache entries for the given type that have a calculation timestamp less than since
     *
     * @param type  the type of the cache entries
     * @param since the timestamp to compare against
     * @return the number of deleted entries
     * @throws StorageException if there is an error while removing the cache entries
     */
    int removeOlderThan(@NonNull String type, long since);

    /**
     * Get the size of the cache for the given type.
     *
     * @param type the type of the cache entries, (can be null)
     * @return the size of the cache
     */
    int size(@Nullable String type);

    /**
     * calculationTimestamp is set when the entry was last written. removeOlderThan compares
     * against it, so an entry kept by a false overwrite predicate also keeps its older timestamp.
     * The key is opaque text and must not be parsed as a repo path.
     */
    record StorageCacheEntry<T>(
            /* This is an arbitrary string that identifies the cache entry, is not always a valid key /path */
            String key,
            T value,
            long calculationTimestamp) {
    }

}
