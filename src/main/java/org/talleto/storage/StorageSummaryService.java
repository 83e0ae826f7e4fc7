package org.talleto.storage;

/**
 * The storage summary: per repository usage, binaries and project totals, computed by a heavy
 * query and kept between computations.
 */
public interface StorageSummaryService {

    /**
     * @return the summary kept in memory, never computed by this call
     * @throws CacheUnAvailableException when no summary was computed yet
     */
    StorageSummaryInfo getLocalCache() throws CacheUnAvailableException;

    /**
     * @return the kept summary, computed first when there is none
     */
    StorageSummaryInfo get();

    /**
     * @return a freshly computed summary, which is also kept
     */
    StorageSummaryInfo updateAndGet();
}
