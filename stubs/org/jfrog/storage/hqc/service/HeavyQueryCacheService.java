// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.hqc.service;

import java.util.concurrent.Callable;

import org.jfrog.storage.hqc.model.HeavyQueryCacheConfig;

/**
 * Keeps the results of slow computations in the database, by entry type and key, until they expire.
 */
public interface HeavyQueryCacheService {

    /**
     * The cached value of the entry when it is valid, otherwise the callable's result (cached when the
     * settings allow). Throws {@link org.jfrog.storage.hqc.exception.HeavyQueryCacheException} when neither
     * can be had.
     */
    <T> T get(Callable<T> callable, Class<T> clazz, String entryKey, String hqcType, HeavyQueryCacheConfig config);

    /**
     * As {@link #get(Callable, Class, String, String, HeavyQueryCacheConfig)}; with {@code forceRefresh} the
     * cached value is not used and the result replaces it.
     */
    <T> T get(Callable<T> callable, Class<T> clazz, String entryKey, String hqcType, HeavyQueryCacheConfig config,
            boolean forceRefresh);

    /**
     * Drops the entry of the type whose key is made from the arguments; with no arguments, every entry of the
     * type.
     */
    void evict(String hqcType, Object... args);

    /**
     * Drops the expired entries.
     */
    void runCleanup();
}
