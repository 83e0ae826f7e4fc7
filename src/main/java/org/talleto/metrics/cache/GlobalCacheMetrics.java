package org.talleto.metrics.cache;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.binder.cache.CaffeineCacheMetrics;
import io.micrometer.core.instrument.binder.cache.GuavaCacheMetrics;

/**
 * Publishes the statistics of in-memory caches (size, hits, misses, evictions, loads) in the global
 * meter registry, tagged with the cache name and the class that owns the cache. The cache must
 * record its statistics for the hit and miss meters to move.
 */
public final class GlobalCacheMetrics {

    static final String OWNER_TAG = "owner";

    private GlobalCacheMetrics() {
    }

    public static void monitorCaffeine(com.github.benmanes.caffeine.cache.Cache<?, ?> cache, String cacheName,
            Class<?> owner) {
        CaffeineCacheMetrics.monitor(Metrics.globalRegistry, cache, cacheName, OWNER_TAG, owner.getSimpleName());
    }

    public static void monitorGuava(com.google.common.cache.Cache<?, ?> cache, String cacheName, Class<?> owner) {
        GuavaCacheMetrics.monitor(Metrics.globalRegistry, cache, cacheName, OWNER_TAG, owner.getSimpleName());
    }
}
