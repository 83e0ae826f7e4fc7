package org.talleto.repo.cache;

import static org.talleto.repo.cache.RepoConfigCacheLoaderOptimizationUtils.shouldGetAllOptimizationBeApplied;

import com.github.benmanes.caffeine.cache.CacheLoader;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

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
public class RepoConfigCaffeineCacheLoader implements CacheLoader<String, RepoConfig> {
    /**
     * Unboxed for the ratio check, so it must not return null.
     */
    private final Supplier<Integer> allReposCountFunction;
    private final Supplier<Map<String, RepoConfig>> getAllRepoConfigsFunction;
    private final Function<String, RepoConfig> getRepoConfigByKeyFunction;
    private final Function<Set<String>, Map<String, RepoConfig>> getRepoConfigsByKeysFunction;
    private final int batchOperationSize;
    private final double optimizationRatio;

    public RepoConfigCaffeineCacheLoader(int batchOperationSize,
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
    public RepoConfig load(@Nonnull String key) {
        try {
            log.trace("Loading repo config key: {} from DB...", key);

            // Returned as-is; unlike loadAll, no null filtering is applied here.
            return getRepoConfigByKeyFunction.apply(key);
        } finally {
            log.trace("Loading repo config key: {} from DB has been done", key);
        }
    }

    @Nonnull
    public Map<String, RepoConfig> loadAll(@Nonnull Set<? extends String> keys) {
        try {
            int keysCount = keys.size();
            // On the full-load path the returned map can hold keys that were not requested, and
            // all of them go back to the cache.
            if (shouldGetAllOptimizationBeApplied(
                    keysCount, allReposCountFunction::get, batchOperationSize, optimizationRatio)) {
                log.trace("Loading all repo configs from DB because of optimization...");

                return ensureNoNulls(getAllRepoConfigsFunction.get());
            }
            if (log.isTraceEnabled()) {
                log.trace("Loading repo configs by keys: [{}] from DB...", Joiner.on(",").join(keys));
            }

            // Unchecked cast. Every element is a String because String is final, but the runtime
            // object must be a Set.
            return ensureNoNulls(getRepoConfigsByKeysFunction.apply((Set<String>) keys));
        } finally {
            // Runs even when loading throws, so this line does not mean the load succeeded.
            if (log.isTraceEnabled()) {
                log.trace("Loading repo configs by keys: [{}] from DB has been done", Joiner.on(",").join(keys));
            }
        }
    }

    @VisibleForTesting
    Map<String, RepoConfig> ensureNoNulls(Map<String, RepoConfig> repoConfigs) {
        if (repoConfigs == null) {
            return Map.of();
        }
        Predicate<Map.Entry<String, RepoConfig>> hasNoNullsPredicate = e -> e.getKey() != null && e.getValue() != null;
        if (repoConfigs.entrySet().stream().allMatch(hasNoNullsPredicate)) {
            return repoConfigs;
        }

        return repoConfigs.entrySet().stream()
                .filter(hasNoNullsPredicate)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
