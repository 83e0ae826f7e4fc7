/*
 * Keeps values of any type as JSON strings in a database cache, addressed by a type and a key,
 * through StorageCacheDao. Reads turn the stored JSON back into the caller's expected class with
 * one shared Jackson ObjectMapper and wrap parse failures in StorageException. Writes serialise
 * the value, stamp it with the current time, and then insert, update or skip, depending on whether
 * an entry exists and what the predicate returns. Removal and size calls go straight to the DAO,
 * and removeOlderThan compares against the timestamp set on write.
 */
package org.talleto.storage.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.storage.StorageException;
import org.talleto.storage.db.storage.cache.dao.StorageCacheDao;
import org.talleto.storage.db.storage.cache.entity.StorageDbCacheEntity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class StorageCacheServiceImpl<T> implements StorageCacheService<T> {

    private final StorageCacheDao storageCacheDao;
    /**
     * One static Jackson mapper serves every instance and call; Jackson's ObjectMapper can be
     * shared across threads once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Autowired
    public StorageCacheServiceImpl(StorageCacheDao storageCacheDao) {
        this.storageCacheDao = storageCacheDao;
    }

    @Override
    @Nonnull
    public Optional<StorageCacheEntry<T>> get(@NonNull String type, @NonNull String key, @NonNull Class<T> expectedType) throws StorageException {
        // The DAO returns null when no entry exists for the type and key.
        StorageDbCacheEntity dto = storageCacheDao.getByTypeAndKey(type, key);
        if (dto == null) {
            return Optional.empty();
        }
        return Optional.of(fromDTO(dto, expectedType));
    }

    @Override
    @Nonnull
    public Optional<List<StorageCacheEntry<T>>> get(@NonNull String type, @NonNull Class<T> expectedType) throws StorageException {
        var cacheDTOs = storageCacheDao.getByType(type);
        // fromDTO throws on any unreadable entry, so one bad row fails the whole call.
        var list = cacheDTOs.stream().map(dto -> fromDTO(dto, expectedType)).toList();
        // An empty result becomes Optional.empty, so callers never get an Optional holding an
        // empty list.
        return list.isEmpty() ? Optional.empty() : Optional.of(list);
    }

    private StorageCacheEntry<T> fromDTO(StorageDbCacheEntity dto, Class<T> expectedType) throws StorageException {
        try {
            // The class must match the shape that was serialised, or Jackson fails and a
            // StorageException with the type and key is thrown.
            T value = MAPPER.readValue(dto.value(), expectedType);
            return new StorageCacheEntry<>(dto.key(), value, dto.calculationTimestamp());
        } catch (JsonProcessingException e) {
            throw new StorageException("Failed to deserialize cache value for type '%s' and key '%s': %s".formatted(dto.type(), dto.key(), e.getMessage()), e);
        }
    }

    @Override
    public void putConditionally(@NonNull String type, @NonNull String key, @NonNull T value, @Nullable Predicate<@NonNull StorageDbCacheEntity> overwriteExisting) throws StorageException {
        try {
            String cacheValue = MAPPER.writeValueAsString(value);
            // The timestamp is the write time, which removeOlderThan later compares against.
            StorageDbCacheEntity entity = StorageDbCacheEntity.builder()
                    .key(key)
                    .type(type)
                    .value(cacheValue)
                    .calculationTimestamp(System.currentTimeMillis())
                    .build();

            // The existing row decides between update and save, and is what the predicate is
            // given.
            StorageDbCacheEntity existing = storageCacheDao.getByTypeAndKey(entity.type(), entity.key());

            if (existing != null) {
                // A null predicate always overwrites; otherwise the stored entity, not the new
                // one, is tested, and a false result leaves it unchanged with only a trace log.
                if (overwriteExisting != null && !overwriteExisting.test(existing)) {
                    log.trace("Skipping update of existing cache entry for type '{}' and key '{}' as per predicate", entity.type(), entity.key());
                } else {
                    storageCacheDao.update(entity);
                }
            } else {
                storageCacheDao.save(entity);
            }
        } catch (JsonProcessingException e) {
            throw new StorageException("Failed to serialize cache value for type '%s' and key '%s': %s".formatted(type, key, e.getMessage()), e);
        }

    }

    @Override
    public void remove(@NonNull String type, @NonNull String key) throws StorageException {
        storageCacheDao.delete(type, key);
    }

    @Override
    public int remove(@NonNull String type, @NonNull Set<String> keys) throws StorageException {
        return storageCacheDao.delete(type, keys);
    }

    @Override
    public int removeOlderThan(@NonNull String type, long since) throws StorageException {
        // Removes entries of this type whose calculation timestamp is less than since.
        return storageCacheDao.delete(type, since);
    }

    @Override
    public int size(@Nullable String type) throws StorageException {
        // A null type is passed through to the DAO unchanged.
        return storageCacheDao.size(type);
    }
}
