package org.talleto.storage.service;

import org.jfrog.storage.hqc.model.HeavyQueryCache;

/**
 * The storage size is served through a heavy-query cache. Both expiry bounds are 46 * 60 * 1000 =
 * 2,760,000 ms, which is 46 minutes.
 */
public interface BinaryInfoService {

    /**
     * Get the storage size, which is the sum of all the binary files sizes (not including duplications) in the database
     *
     * @return the storage size in bytes
     */
    @HeavyQueryCache(minCallableDurationMillis = 200, hqcType = "storage_size",
            threadLockPeriod = 300, expiryUpperBound = 46 * 60 * 1000, expiryLowerBound = 46 * 60 * 1000)
    long getStorageSize();
}
