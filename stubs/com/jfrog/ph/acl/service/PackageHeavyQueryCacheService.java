// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

import com.jfrog.ph.acl.model.PackageHeavyQueryCacheConfig;
import java.util.concurrent.Callable;

/**
 * Caches results of slow queries.
 */
public interface PackageHeavyQueryCacheService {

    /**
     * The cached result of the callable under the config's entry key and cache type; runs the
     * callable when there is none.
     */
    <T> T get(Callable<T> callable, Class<T> clazz, PackageHeavyQueryCacheConfig hqcConfig);

    /**
     * Drops the entries of the cache type that the arguments select.
     */
    void evict(String hqcType, Object... args);
}
