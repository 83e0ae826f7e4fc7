/*
 * Connects the package handler's heavy-query cache interface to the storage heavy-query cache. get
 * copies each tuning value into a storage-side config and delegates, passing the entry key and
 * cache type separately. evict passes the cache type and its key arguments straight through.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.model.PackageHeavyQueryCacheConfig;
import com.jfrog.ph.acl.service.PackageHeavyQueryCacheService;

import java.util.concurrent.Callable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.jfrog.storage.hqc.model.HeavyQueryCacheConfig;
import org.jfrog.storage.hqc.service.HeavyQueryCacheService;

@RequiredArgsConstructor
public class PackageHeavyQueryCacheServiceImpl implements PackageHeavyQueryCacheService {

    private final HeavyQueryCacheService heavyQueryCacheService;

    public <T> T get(@NonNull Callable<T> callable, @NonNull Class<T> clazz, @NonNull PackageHeavyQueryCacheConfig hqcConfig) {
        // Six tuning values are copied one for one; the entry key and cache type are not part of
        // this config.
        HeavyQueryCacheConfig config = HeavyQueryCacheConfig.builder()
                .minCallableDurationMillis(hqcConfig.getMinCallableDurationMillis())
                .expiryLowerBound(hqcConfig.getExpiryLowerBound())
                .expiryUpperBound(hqcConfig.getExpiryUpperBound())
                .expiryFactor(hqcConfig.getExpiryFactor())
                .maxBlobSizeKb(hqcConfig.getMaxBlobSizeKb())
                .threadLockPeriod(hqcConfig.getThreadLockPeriod())
                .build();
        return heavyQueryCacheService.get(callable, clazz, hqcConfig.getEntryKey(), hqcConfig.getHqcType(), config);
    }

    public void evict(@NonNull String hqcType, @NonNull Object... args) {
        heavyQueryCacheService.evict(hqcType, args);
    }
}
