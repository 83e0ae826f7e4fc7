package org.talleto.storage.db.storage.cache.entity;

import lombok.Builder;

/**
 * A row of the storage cache table: a value (JSON) cached under a type and key, with the time it was
 * calculated (epoch millis).
 */
@Builder
public record StorageDbCacheEntity(String type, String key, String value, long calculationTimestamp) {
}
