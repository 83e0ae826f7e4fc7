package org.talleto.repo.cache;

import static org.talleto.repo.cache.RepoConfigCacheLoaderOptimizationUtils.shouldGetAllOptimizationBeApplied;

import com.google.common.base.Joiner;
import com.google.common.cache.CacheLoader;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.StreamSupport;

import lombok.extern.slf4j.Slf4j;

import org.talleto.model.RepoConfig;

/**
 * This cache loader is responsible for loading repo configs single or in bulk based on operation size and optimization ratio.
 * If the number of keys to load is not larger than the operation size, then repo configs will be
 * loaded by keys from DB. In case of higher number of keys to load, then we check if the ratio of useful to
 * unuseful batches reaches the optimization ratio threshold.
 * If it does, then all repo configs will be loaded from the DB.
 * In case of lower number of useful batches (threshold not reached) repo configs will be loaded in bulk by keys.
 */
@Slf4j
public class RepoConfigGuavaCacheLoader extends CacheLoader<String, RepoConfig> {
    private final Supplier<Integer> allReposCountFunction;
    private final Supplier<Map<String, RepoConfig>> getAllRepoConfigsFunction;
    private final Function<String, RepoConfig> getRepoConfigByKeyFunction;
    private final Function<Set<String>, Map<String, RepoConfig>> getRepoConfigsByKeysFunction;
    private final int batchOperationSize;
    private final double optimizationRatio;

    public RepoConfigGuavaCacheLoader(
            int batchOperationSize,
            double optimizationRatio,
            Supplier<Integer> allReposCountFunction,
            Supplier<Map<String, RepoConfig>> getAllRepoConfigsFunction,
            Function<String, RepoConfig> getRepoConfigByKeyFunction,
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
            // Iterates keys once to count them. The join and the lookup below iterate again, so
            // keys must be re-iterable.
            int keysCount = (int) StreamSupport.stream(keys.spliterator(), false).count();
            if (shouldGetAllOptimizationBeApplied(
                    keysCount, allReposCountFunction::get, batchOperationSize, optimizationRatio)) {
                log.trace("Loading all repo configs from DB because of optimization...");

                // No null filtering here, unlike the Caffeine loader. Guava's getAll rejects a
                // result holding null keys or values.
                return getAllRepoConfigsFunction.get();
            }
            if (log.isTraceEnabled()) {
                log.trace("Loading repo configs by keys: [{}] from DB...", Joiner.on(",").join(keys));
            }

            // Assumes keys is a Set at runtime. Any other Iterable throws ClassCastException.
            return getRepoConfigsByKeysFunction.apply((Set<String>) keys);
        } finally {
            if (log.isTraceEnabled()) {
                // Runs even when loading throws, so this line does not mean the load succeeded.
                log.trace("Loading repo configs by keys: [{}] from DB has been done", Joiner.on(",").join(keys));
            }
        }
    }
}
