package org.talleto.aql;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.google.common.cache.Cache;

/**
 * Counts the remote searches that queries trigger: per repository and per upstream response code.
 */
public interface AqlStatsCollectionService {

    /**
     * @return repository key to number of remote searches since the last clear
     */
    Cache<String, AtomicLong> getRemoteSearchesPerRepo();

    /**
     * @return upstream response code to number of responses since the last clear
     */
    Map<String, AtomicLong> getResponseCodeStats();

    void clearStats();
}
