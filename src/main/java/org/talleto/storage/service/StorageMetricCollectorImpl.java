/*
 * Holds the latest storage size from BinaryInfoService in an atomic reference: update recomputes
 * it, and get returns the last stored metric without querying again.
 */
package org.talleto.storage.service;

import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.storage.hqc.exception.HeavyQueryCacheException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class StorageMetricCollectorImpl implements StorageMetricCollector {

    /**
     * Starts at -1, so a get before the first successful update returns a size of -1.
     */
    private final AtomicReference<StorageMetric> storageMetric = new AtomicReference<>(new StorageMetric(-1L));
    private final BinaryInfoService binaryService;

    @Autowired
    public StorageMetricCollectorImpl(BinaryInfoService binaryService) {
        this.binaryService = binaryService;
    }

    @Override
    public void update() {
        log.debug("Updating storage metric with storage size");
        try {
            long storageSize = binaryService.getStorageSize();
            // Replacing the whole metric atomically means readers see either the old or the new
            // value, never a partial one.
            storageMetric.set(new StorageMetric(storageSize));
        } catch (HeavyQueryCacheException e) {
            // keep the previous value, the next update tries again
            log.info("Exception happened while getting storage size from HQC, leaving previous value: {}", e.getMessage());
            log.debug("HQC exception: ", e);
        }
        // On failure this logs the previous value; exceptions other than HeavyQueryCacheException
        // are not caught and propagate.
        log.debug("Finished to update storage metric, binaries size = {}", storageMetric.get());
    }

    @Override
    public StorageMetric get() {
        return storageMetric.get();
    }
}
