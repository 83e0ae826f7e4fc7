/*
 * A Guava CacheLoader that loads repo configs through functions supplied at construction. Single
 * keys go to the by-key function. Bulk loads either fetch the requested key set or, when
 * shouldGetAllOptimizationBeApplied decides it is cheaper, fetch every config at once. The
 * decision compares how many batch queries the requested keys need with how many a full load
 * needs, weighed against batchOperationSize and optimizationRatio. No mutable state is held; each
 * call delegates to the injected functions.
 */
package org.talleto.repo.cache;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.cache.CacheLoader;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.StreamSupport;

import lombok.extern.slf4j.Slf4j;

import org.talleto.model.RepoConfig;

@Slf4j
public class RepoConfigCacheLoader extends CacheLoader<String, RepoConfig> {

    private final Supplier<Integer> allReposCountFunction;
    private final Supplier<Map<String, RepoConfig>> getAllRepoConfigsFunction;
    private final Function<String, RepoConfig> getRepoConfigByKeyFunction;
    private final Function<Set<String>, Map<String, RepoConfig>> getRepoConfigsByKeysFunction;

    private final int batchOperationSize;
    /**
     * Negative disables the load-all path, zero forces it, and a positive value is the minimum
     * ratio of useful to unuseful batch queries needed to choose it.
     */
    private final double optimizationRatio;

    public RepoConfigCacheLoader(int batchOperationSize, double optimizationRatio, Supplier<Integer> allReposCountFunction,
                                 Supplier<Map<String, RepoConfig>> getAllRepoConfigsFunction, Function<String, RepoConfig> getRepoConfigByKeyFunction,
                                 Function<Set<String>, Map<String, RepoConfig>> getRepoConfigsByKeysFunction) {
        this.batchOperationSize = batchOperationSize;
        this.optimizationRatio = optimizationRatio;
        this.allReposCountFunction = allReposCountFunction;
        this.getAllRepoConfigsFunction = getAllRepoConfigsFunction;
        this.getRepoConfigByKeyFunction = getRepoConfigByKeyFunction;
        this.getRepoConfigsByKeysFunction = getRepoConfigsByKeysFunction;
    }

    @Override
    public RepoConfig load(String key) {
        try {
            log.trace("Loading repo config key: {} from DB...", key);
            return getRepoConfigByKeyFunction.apply(key);
        } finally {
            log.trace("Loading repo config key: {} from DB has been done", key);
        }
    }

    @Override
    public Map<String, RepoConfig> loadAll(Iterable<? extends String> keys) throws Exception {
        try {
            // Counting consumes one pass over keys; keys is iterated again for logging and handed
            // on to the loading function.
            int keysCount = (int) StreamSupport.stream(keys.spliterator(), false).count();
            if (shouldGetAllOptimizationBeApplied(keysCount)) {
                log.trace("Loading all repo configs from DB because of optimization...");
                // The result can hold more entries than were requested; Guava caches the extra
                // returned entries as well.
                return getAllRepoConfigsFunction.get();
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("Loading repo configs by keys: [{}] from DB...", Joiner.on(",").join(keys));
                }
                return getRepoConfigsByKeysFunction.apply((Set<String>) keys);
            }
        } finally {
            if (log.isTraceEnabled()) {
                log.trace("Loading repo configs by keys: [{}] from DB has been done", Joiner.on(",").join(keys));
            }
        }
    }

    // Decides whether loading all repo configs at once is cheaper than loading the requested keys in batches
    @VisibleForTesting
    boolean shouldGetAllOptimizationBeApplied(int keysToLoad) {
        int allRepoKeysCount = allReposCountFunction.get();
        log.trace("Keys to load : {}, all keys count: {}, batch size: {}, optimization ratio: {}",
            keysToLoad, allRepoKeysCount, batchOperationSize, optimizationRatio);

        if (optimizationRatio < 0) {
            log.trace("Skip optimization because optimization ratio less than 0");
            return false;
        }

        if (optimizationRatio == 0) {
            log.trace("Always do optimization because optimization ratio is 0");
            return true;
        }

        // Up to one batch of keys is served by a single by-keys query, so loading everything
        // cannot be cheaper.
        if (keysToLoad <= batchOperationSize) {
            log.trace("Skip optimization because keys to load less than batch size");
            return false;
        }

        if (keysToLoad >= allRepoKeysCount) {
            log.trace("Do optimization because keys to load more than all repo keys");
            return true;
        }

        // For example, with a batch size of 100, 350 keys requested and 1000 repos in total, the
        // useful count is 4 and the full count is 10, leaving 6 unuseful queries and a ratio of
        // 4/6 ≈ 0.67; with optimizationRatio 0.5 this returns true, and with 1.0 it returns false.
        double usefulRepoConfigBatchQueries = Math.ceil((double) keysToLoad / batchOperationSize);
        double allRepoConfigBatchQueries = Math.ceil((double) allRepoKeysCount / batchOperationSize);

        if (usefulRepoConfigBatchQueries >= allRepoConfigBatchQueries) {
            log.trace("Do optimization because useful batch queries {} more than all batch queries {}",
                usefulRepoConfigBatchQueries, allRepoConfigBatchQueries);
            return true;
        }

        double unusefulRepoConfigBatchQueries = allRepoConfigBatchQueries - usefulRepoConfigBatchQueries;
        log.trace("Unuseful batch queries: {}", unusefulRepoConfigBatchQueries);
        // The divisor is positive here, because the previous check returned whenever the useful
        // count reached the full count.
        double ratio = usefulRepoConfigBatchQueries / unusefulRepoConfigBatchQueries;
        boolean isOptimizationHelpful = ratio >= optimizationRatio;
        log.trace("Calculated ratio: {}, is optimization helpful: {}", ratio, isOptimizationHelpful);
        return isOptimizationHelpful;
    }
}
