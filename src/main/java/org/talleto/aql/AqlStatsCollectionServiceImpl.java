/*
 * Keeps remote search counters in memory: one per repository key in a Guava cache built with no
 * size or expiry limit, and one per response code in a ConcurrentHashMap. The getters return the
 * live structures, so callers update the AtomicLongs in place, and clearStats empties both.
 */
package org.talleto.aql;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import org.springframework.stereotype.Service;

/**
 * Keeps the remote search counters in memory until the next clear.
 */
@Service
public class AqlStatsCollectionServiceImpl implements AqlStatsCollectionService {

    private final Cache<String, AtomicLong> remoteSearchesPerRepo = CacheBuilder.newBuilder().build();
    private final Map<String, AtomicLong> responseCodeStats = new ConcurrentHashMap<>();

    @Override
    public Cache<String, AtomicLong> getRemoteSearchesPerRepo() {
        return remoteSearchesPerRepo;
    }

    @Override
    public Map<String, AtomicLong> getResponseCodeStats() {
        return responseCodeStats;
    }

    @Override
    public void clearStats() {
        // Both stores are cleared together, so neither keeps counts past a clear.
        remoteSearchesPerRepo.invalidateAll();
        responseCodeStats.clear();
    }
}
