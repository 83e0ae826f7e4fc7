/*
 * Keeps repository configurations in memory in two layers: a map of lightweight basic configs
 * keyed by repo key, which decides which keys exist, and a loading cache of full configs (Caffeine
 * or Guava, chosen once from a setting) that loads from the database on a miss or after expiry.
 * The constructor loads every config, seeds both layers and schedules a periodic sync. Each sync
 * replaces the basic map with the database's view, invalidates full entries whose modification
 * value changed or whose key is gone, and hands a computed diff to a reload callback. Lookups
 * first check an optional thread-local overlay, then the basic map, then, if enabled, a database
 * fallback guarded by a negative-lookup cache. The mutator methods keep the basic map, the loading
 * cache, the negative cache and the calling thread's overlay in step.
 */
package org.talleto.repo.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.UncheckedExecutionException;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.concurrent.ArtifactoryExecutor;
import org.talleto.concurrent.ArtifactoryExecutorFactory;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.metrics.cache.GlobalCacheMetrics;
import org.talleto.model.BasicRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.RepoConfigCopyFactory;
import org.talleto.model.RepoConfigPropagationModel;
import org.talleto.repo.RepoDetailsType;
import org.talleto.threadlocal.cache.SupplierWithError;

@Slf4j
public class RepoConfigCache {

    /**
     * Caps how many keys a load-error message lists; with 25 keys, the first 20 are joined and ",
     * ..." is appended.
     */
    private static final int MAX_REPO_KEYS_PRINT_THRESHOLD = 20;

    /**
     * Used only by the periodic sync, which needs the basic configs rather than full ones.
     */
    private final Supplier<Map<String, BasicRepoConfig>> getAllBasicRepoConfigsFunction;
    /**
     * Exactly one of this and caffeineCache is non-null, picked by useCaffeine; every access
     * branches on that flag first.
     */
    private final LoadingCache<String, RepoConfig> guavaCache;
    private final com.github.benmanes.caffeine.cache.LoadingCache<String, RepoConfig> caffeineCache;
    /**
     * Read once in the constructor, so the cache implementation cannot change for this instance
     * even if the setting later does.
     */
    private final boolean useCaffeine;
    /**
     * Wraps the single-threaded scheduler that runs syncRepoConfigKeys; destroy shuts it down.
     */
    private final ArtifactoryExecutor artifactoryExecutor;
    private final Supplier<Map<String, RepoConfig>> getAllRepoConfigsFunction;
    private final Function<String, RepoConfig> getRepoConfigByKeyFunction;
    private final Function<Set<String>, Map<String, RepoConfig>> getRepoConfigsByKeysFunction;
    /**
     * Invoked after a sync only when the diff calculator returns a non-null model.
     */
    private final Consumer<RepoConfigPropagationModel> callOnRepoConfigReloadAsync;

    /**
     * Volatile because syncRepoConfigKeys swaps in a whole new map from the scheduler thread while
     * other threads read it; the add, update and delete methods write into whichever map is
     * current.
     */
    private volatile ConcurrentHashMap<String, BasicRepoConfig> cachedBasicRepoConfigs;
    /**
     * Four random letters that tell instances apart in log lines and in the scheduler thread's
     * name.
     */
    private final String identifier = RandomStringUtils.randomAlphabetic(4);
    /**
     * Remembers keys the database fallback found absent or that were deleted, so repeated misses
     * skip the query; its size and lifetime come from settings.
     */
    private final Cache<String, Boolean> negativeLookupCache;
    /**
     * Holds a state only while the thread is inside runWithVirtualResolveConfigCache; the entry is
     * removed when the outermost call on that thread ends.
     */
    private final ThreadLocal<VirtualResolveConfigCacheState> virtualResolveConfigCacheHolder = new ThreadLocal<>();

    public RepoConfigCache(
            long syncUpPeriodMillis,
            long repoConfigExpirationMillis,
            int batchOperationSize,
            double optimizationRatio,
            Supplier<Map<String, RepoConfig>> getAllRepoConfigsFunction,
            Function<String, RepoConfig> getRepoConfigByKeyFunction,
            Function<Set<String>, Map<String, RepoConfig>> getRepoConfigsByKeysFunction,
            Consumer<RepoConfigPropagationModel> callOnRepoConfigReloadAsync,
            Supplier<Map<String, BasicRepoConfig>> getAllBasicRepoConfigsFunction
    ) {
        // A positive period is required by both ThreadLocalRandom.nextLong(0, period) and
        // scheduleAtFixedRate; this check fails earlier with a clear message.
        if (syncUpPeriodMillis <= 0) {
            throw new IllegalArgumentException("Repo config cache: sync repo keys period can't be negative or zero");
        }

        this.useCaffeine = ConstantValues.enableCaffeineCache.getBoolean();

        // The functions must be stored before the caches are built, because the build methods pass
        // these fields into the loaders.
        this.getAllBasicRepoConfigsFunction = getAllBasicRepoConfigsFunction;
        this.getAllRepoConfigsFunction = getAllRepoConfigsFunction;
        this.getRepoConfigByKeyFunction = getRepoConfigByKeyFunction;
        this.getRepoConfigsByKeysFunction = getRepoConfigsByKeysFunction;
        this.callOnRepoConfigReloadAsync = callOnRepoConfigReloadAsync;

        log.debug("Initializing repo config cache instance {} using {}. Getting all repo configs from DB...",
                identifier, useCaffeine ? "Caffeine" : "Guava");
        // The full load runs synchronously on the constructing thread, and its result seeds both
        // the basic map and the loading cache.
        Map<String, RepoConfig> allRepoConfigs = getAllRepoConfigsFunction.get();
        log.debug("Finishing getting all repo configs");
        this.cachedBasicRepoConfigs = new ConcurrentHashMap<>(allRepoConfigs.size());
        // Entries are keyed by each config's own getKey(), not by the key of the returned map.
        allRepoConfigs.values().forEach(r -> cachedBasicRepoConfigs.put(r.getKey(), new BasicRepoConfig(r)));
        if (useCaffeine) {
            log.info("Using Caffeine repo config cache");
            this.caffeineCache = buildCaffeineCache(allRepoConfigs, repoConfigExpirationMillis, batchOperationSize, optimizationRatio);
            this.guavaCache = null;
        } else {
            log.info("Using Guava repo config cache");
            this.caffeineCache = null;
            this.guavaCache = buildGuavaCache(allRepoConfigs, repoConfigExpirationMillis, batchOperationSize, optimizationRatio);
        }

        // Built whatever the fallback setting is; the other methods consult that setting each time
        // before they use it.
        this.negativeLookupCache = Caffeine.newBuilder()
                .maximumSize(ConstantValues.repoConfigCacheNegativeLookupMaxSize.getLong())
                .expireAfterWrite(ConstantValues.repoConfigCacheNegativeLookupTtlMillis.getLong(), TimeUnit.MILLISECONDS)
                .build();

        // Daemon thread, so the scheduler does not keep the JVM alive; the thread name carries the
        // instance identifier.
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
                BasicThreadFactory.builder()
                        .namingPattern("repo-conf-cache-" + identifier)
                        .daemon(true)
                        .uncaughtExceptionHandler((t, e) ->
                                log.error("Can't sync repo config keys while updating repo config cache", e))
                        .build()
        );

        this.artifactoryExecutor = ArtifactoryExecutorFactory.newArtifactoryExecutor(
                scheduledExecutorService, ContextHelper.get(), false
        );

        // A random first delay in [0, period) spreads out the syncs of several instances; with a
        // period of 60000 ms the first sync runs anywhere from 0 to 59999 ms after construction,
        // then every 60000 ms.
        long randomizedSyncUpPeriodMillis = ThreadLocalRandom.current().nextLong(0, syncUpPeriodMillis);
        ((ScheduledExecutorService) artifactoryExecutor.getExecutor())
                .scheduleAtFixedRate(
                        this::syncRepoConfigKeys, randomizedSyncUpPeriodMillis,
                        syncUpPeriodMillis, TimeUnit.MILLISECONDS
                );
        // From here on, syncRepoConfigKeys may run at any moment on the scheduler thread.
        log.debug("Finishing repo config cache initialization");
    }

    /**
     * Unlike getByKey, this ignores the thread-local overlay; if the fallback finds the key in the
     * database, it also backfills both layers, so the next check is a plain map hit.
     */
    public boolean existByKey(String repoKey) {
        log.trace("Checking does repo config by key: {} exist in repo cache...", repoKey);
        boolean exist = cachedBasicRepoConfigs.containsKey(repoKey);

        // If we couldn't find the repo key in basic configs, try fallback if enabled
        if (!exist && ConstantValues.repoConfigCacheDbFallbackOnMissEnabled.getBoolean()) {
            exist = fallbackGetRepoConfigOnCacheMiss(repoKey) != null;
        }

        log.trace("Finishing checking repo config by key: {} in repo cache. Exists: {}", repoKey, exist);
        return exist;
    }

    /**
     * Retrieves the repository configuration for a given repo key, or null if it can't be found.
     */
    @Nullable
    public RepoConfig getByKey(@Nonnull String repoKey) {
        // Inside a scoped call a hit returns the same instance stored earlier, not a fresh copy,
        // so repeated lookups in one scope see one object.
        VirtualResolveConfigCacheState virtualResolveConfigCache = getActiveVirtualResolveConfigCache();
        if (virtualResolveConfigCache != null) {
            RepoConfig scopedConfig = virtualResolveConfigCache.get(repoKey);
            if (scopedConfig != null) {
                return scopedConfig;
            }
        }

        try {
            log.trace("Getting repo config by key: {} from repo cache...", repoKey);

            // Presence in the basic map decides the path; a key listed there but expired or
            // evicted from the loading cache is reloaded by the loader.
            if (cachedBasicRepoConfigs.containsKey(repoKey)) {
                log.trace("Repo config with key: {} is present in cache", repoKey);
                RepoConfig config = getCacheValueCopyOrFallback(repoKey);
                // Null results are ignored by the helper, so a later lookup in the same scope
                // tries again.
                rememberInVirtualResolveConfigCache(virtualResolveConfigCache, config);
                return config;
            }

            // Cache miss detected - try fallback to database if enabled
            if (!ConstantValues.repoConfigCacheDbFallbackOnMissEnabled.getBoolean()) {
                return null;
            }

            // The fallback already returns a copy and has backfilled the caches when it found the
            // config.
            RepoConfig config = fallbackGetRepoConfigOnCacheMiss(repoKey);
            rememberInVirtualResolveConfigCache(virtualResolveConfigCache, config);
            return config;

        } finally {
            log.trace("Finishing getting repo config by key: {} from repo cache", repoKey);
        }
    }

    @Nullable
    public RepoDetailsType getRepoDetailsTypeByKey(String repoKey) {
        return getMappedBasicRepoConfigByKey(repoKey, BasicRepoConfig::getRepoType);
    }

    @Nullable
    public RepoType getRepoPackageTypeByKey(String repoKey) {
        return getMappedBasicRepoConfigByKey(repoKey, BasicRepoConfig::getPackageType);
    }

    /**
     * Shared by the two type getters; a null key yields null with a warning rather than reaching
     * the concurrent map, which rejects null keys.
     */
    private <T> T getMappedBasicRepoConfigByKey(String repoKey, Function<BasicRepoConfig, T> mapper) {
        if (repoKey == null) {
            log.warn("Can not retrieve repo config, repo key is null");
            return null;
        }

        // The mapper reads the shared basic object directly, with no copy.
        BasicRepoConfig basicRepoConfig = cachedBasicRepoConfigs.get(repoKey);
        if (basicRepoConfig != null) {
            log.trace("Repository config with key: {} found in cache", repoKey);
            return mapper.apply(basicRepoConfig);
        }

        if (ConstantValues.repoConfigCacheDbFallbackOnMissEnabled.getBoolean()) {
            RepoConfig repoConfig = fallbackGetRepoConfigOnCacheMiss(repoKey);
            if (repoConfig != null) {
                // The fallback has already added this key to the basic map, so the next call takes
                // the map path above.
                return mapper.apply(new BasicRepoConfig(repoConfig));
            }
        }

        log.debug("Repository config with key: {} not found in cache", repoKey);
        return null;
    }

    @Nonnull
    public ImmutableCollection<RepoConfig> getRepositoryConfigsByKeys(Set<String> repoKeys) throws IllegalStateException {
        try {
            if (log.isTraceEnabled()) {
                log.trace("Getting repo configs by keys: [{}] from repo cache...", String.join(",", repoKeys));
            }

            // The overlay path is taken only when the thread-local cache is enabled and the thread
            // is inside a scoped call.
            VirtualResolveConfigCacheState virtualResolveConfigCache = getActiveVirtualResolveConfigCache();
            if (virtualResolveConfigCache == null) {
                return getRepositoryConfigsByKeysFromSharedCache(repoKeys);
            }

            return getRepositoryConfigsByKeysWithVirtualResolveConfigCache(repoKeys, virtualResolveConfigCache);
        } finally {
            if (log.isTraceEnabled()) {
                log.trace("Finishing getting repo configs by keys: [{}] from repo cache", Joiner.on(",").join(repoKeys));
            }
        }
    }

    /**
     * Runs the supplier with a thread-local cache of repository configurations, so configurations
     * resolved during the call are reused instead of being repeatedly loaded from the shared cache
     * or database. Nested calls on the same thread share the same cache.
     */
    public <T, Y extends Exception> T runWithVirtualResolveConfigCache(
            String virtualRepoKey,
            SupplierWithError<T, Y> supplier
            ) throws Y {
        if (!ConstantValues.virtualResolveConfigThreadLocalCacheEnabled.getBoolean()) {
            return supplier.get();
        }

        // Nesting example: the outer call creates the state with refCount 1, an inner call raises
        // it to 2 and reuses the same overlay, the inner exit drops it to 1, and the outer exit
        // drops it to 0 and removes the thread-local.
        VirtualResolveConfigCacheState state = virtualResolveConfigCacheHolder.get();
        if (state == null) {
            state = new VirtualResolveConfigCacheState();
            virtualResolveConfigCacheHolder.set(state);
        }
        state.refCount++;
        log.debug("Opened virtual resolve config cache for {} (refCount={})", virtualRepoKey, state.refCount);
        // Closing in finally keeps refCount balanced even when the supplier throws, so a pooled
        // thread does not carry stale configs into later work.
        try {
            return supplier.get();
        } finally {
            closeVirtualResolveConfigCache(state);
        }
    }

    private ImmutableCollection<RepoConfig> getRepositoryConfigsByKeysFromSharedCache(Set<String> repoKeys) {
        // Keys the loader cannot supply are left out of the result rather than reported, except
        // where Guava rejects the load and the by-keys function is queried directly.
        Collection<RepoConfig> repoConfigs = getCacheValues(repoKeys, () -> getRepoConfigsByKeysFunction.apply(repoKeys));
        // Each value passes through RepoConfigCopyFactory.copy before it is returned, unlike
        // getAllWithoutCopy.
        return repoConfigs.stream()
                .map(RepoConfigCopyFactory::copy)
                .collect(ImmutableList.toImmutableList());
    }

    private ImmutableCollection<RepoConfig> getRepositoryConfigsByKeysWithVirtualResolveConfigCache(
            Set<String> repoKeys,
            VirtualResolveConfigCacheState virtualResolveConfigCache
            ) {
        // Overlay hits are added first and shared-cache results after them, so the result order
        // does not follow the order of the input set.
        ImmutableList.Builder<RepoConfig> configs = ImmutableList.builder();
        Set<String> missingKeys = new HashSet<>();

        for (String repoKey : repoKeys) {
            RepoConfig scopedConfig = virtualResolveConfigCache.get(repoKey);
            if (scopedConfig != null) {
                configs.add(scopedConfig);
                continue;
            }
            missingKeys.add(repoKey);
        }

        if (missingKeys.isEmpty()) {
            return configs.build();
        }

        // Only the keys missing from the overlay go to the shared cache, and each fetched config
        // is stored in the overlay for the rest of the scope.
        getRepositoryConfigsByKeysFromSharedCache(missingKeys).forEach(config -> {
            // putIfAbsent keeps any value already stored for the key, so the first config seen in
            // a scope wins over a later fetch.
            RepoConfig cachedConfig = virtualResolveConfigCache.rememberIfAbsent(config);
            configs.add(cachedConfig);
        });
        return configs.build();
    }

    @Nonnull
    public Collection<RepoConfig> getAll() throws IllegalStateException {
        try {
            log.trace("Getting all repo config from repo cache...");
            // Only keys currently in the basic map are requested; if Guava rejects the load, the
            // whole set is reloaded through getAllRepoConfigsFunction.
            Collection<RepoConfig> repoConfigs = getCacheValues(cachedBasicRepoConfigs.keySet(), getAllRepoConfigsFunction);
            // Copies each config; toList yields an unmodifiable list.
            return repoConfigs.stream().map(RepoConfigCopyFactory::copy).toList();
        } finally {
            log.trace("Finishing getting all repo config from repo cache");
        }
    }

    @Nonnull
    public Collection<RepoConfig> getAllWithoutCopy() throws IllegalStateException {
        try {
            log.trace("Getting all repo config from repo cache (no copy)...");
            // Returns the cached instances themselves; the wrapper only blocks changes to the
            // collection, not to the configs inside it.
            Collection<RepoConfig> repoConfigs = getCacheValues(cachedBasicRepoConfigs.keySet(), getAllRepoConfigsFunction);
            return Collections.unmodifiableCollection(repoConfigs);
        } finally {
            log.trace("Finishing getting all repo config from repo cache (no copy)");
        }
    }

    public Collection<BasicRepoConfig> getAllBasicConfigs() {
        try {
            log.trace("Getting all cached basic repo configs...");
            // A snapshot list of the values at call time; the BasicRepoConfig objects themselves
            // are shared, not copied.
            return new ArrayList<>(cachedBasicRepoConfigs.values());
        } finally {
            log.trace("Finishing getting all cached basic repo configs");
        }
    }

    /**
     * Returns an unmodifiable view of all cached basic repo configs.
     * The configs are not copied, making it suitable for callers that only need to read the data.
     *
     * @return unmodifiable view of all basic repo configs
     */
    @Nonnull
    public Collection<BasicRepoConfig> getAllBasicConfigsView() {
        try {
            log.trace("Getting all cached basic repo configs (view)...");
            // A live view of the map instance current at call time; after a sync swaps the map,
            // this view keeps showing the old one.
            return Collections.unmodifiableCollection(cachedBasicRepoConfigs.values());
        } finally {
            log.trace("Finishing getting all cached basic repo configs (view)");
        }
    }

    public int countAll() {
        log.trace("Getting all repo config count from repo cache...");
        // Counts the basic map, not the loading cache; the loaders receive this method as their
        // count supplier.
        int size = cachedBasicRepoConfigs.size();
        log.trace("Finishing getting all repo config count from repo cache. Count: {}", size);
        return size;
    }

    public void addRepoConfigKeys(Map<String, BasicRepoConfig> data) {
        if (log.isTraceEnabled()) {
            log.trace("Adding repo keys: [{}] to cache...", String.join(",", data.keySet()));
        }
        // New keys are dropped from the negative cache, so an earlier miss does not hide them;
        // full configs are not loaded here but on first read.
        if (ConstantValues.repoConfigCacheDbFallbackOnMissEnabled.getBoolean()) {
            negativeLookupCache.invalidateAll(data.keySet());
        }
        cachedBasicRepoConfigs.putAll(data);
        log.trace("Finishing adding repo keys to cache");
    }

    public void updateRepoConfigKeys(Map<String, BasicRepoConfig> data) {
        if (log.isTraceEnabled()) {
            log.trace("Updating repo keys: [{}] in cache...", String.join(",", data.keySet()));
        }
        // The map is updated before the full entries are invalidated, so the next read sees the
        // key and reloads the new config through the loader.
        cachedBasicRepoConfigs.putAll(data);
        invalidateAll(data.keySet());
        log.trace("Finishing updating repo keys in cache");
    }

    public void deleteRepoConfigsByKeys(Collection<String> keys) {
        if (log.isTraceEnabled()) {
            log.trace("Deleting repo config keys: [{}] from repo cache...", String.join(",", keys));
        }

        // Cache negative entries for deleted keys to prevent repeated DB lookups
        if (ConstantValues.repoConfigCacheDbFallbackOnMissEnabled.getBoolean()) {
            keys.forEach(key -> negativeLookupCache.put(key, Boolean.TRUE));
        }

        keys.forEach(cachedBasicRepoConfigs::remove);
        invalidateAll(keys);
        if (log.isTraceEnabled()) {
            log.trace("Finishing repo config deletion by keys");
        }
    }

    public void addAndUpdateRepoConfigKeys(Map<String, BasicRepoConfig> keyToBasicRepoConfigMap) {
        if (log.isTraceEnabled()) {
            log.trace("Adding and updating repo keys: [{}] to cache...", String.join(",", keyToBasicRepoConfigMap.keySet()));
        }
        // Combines add and update: clears negative entries, stores the basic configs and drops the
        // stale full configs.
        if (ConstantValues.repoConfigCacheDbFallbackOnMissEnabled.getBoolean()) {
            negativeLookupCache.invalidateAll(keyToBasicRepoConfigMap.keySet());
        }
        cachedBasicRepoConfigs.putAll(keyToBasicRepoConfigMap);
        invalidateAll(keyToBasicRepoConfigMap.keySet());
        log.trace("Finishing adding and updating repo keys to cache");
    }

    public Set<String> getAllRepoKeys() {
        log.trace("Getting all repo config keys from repo cache...");
        // An unmodifiable view, not a snapshot, bound to the map current at call time even after a
        // later sync replaces it.
        Set<String> keys = Collections.unmodifiableSet(cachedBasicRepoConfigs.keySet());
        if (log.isTraceEnabled()) {
            log.trace("Finishing getting all repo config keys from repo cache. Keys: [{}]", String.join(",", keys));
        }
        return keys;
    }

    @VisibleForTesting
    void syncRepoConfigKeys() {
        log.debug("Repo cache instance: {}. Sync repo config keys. Getting all repo config keys from db...", identifier);
        Map<String, BasicRepoConfig> dbBasicRepoConfigs = getAllBasicRepoConfigsFunction.get();
        if (log.isDebugEnabled()) {
            StringBuilder messageBuilder = new StringBuilder("Repo cache instance: ");
            messageBuilder.append(identifier);
            messageBuilder.append(". Finishing getting all repo config keys from db");
            if (log.isTraceEnabled()) {
                messageBuilder
                        .append(". Repo config keys: [")
                        .append(Joiner.on(",").join(dbBasicRepoConfigs.keySet()))
                        .append("]");
            }
            log.debug(messageBuilder.toString());
        }

        // The new map is filled completely before the swap, so readers see either the whole old
        // map or the whole new one.
        ConcurrentHashMap<String, BasicRepoConfig> dbRepoKeysConcurrentHashMap = new ConcurrentHashMap<>(dbBasicRepoConfigs.size());
        dbRepoKeysConcurrentHashMap.putAll(dbBasicRepoConfigs);

        // The old map is snapshotted before the swap so the comparison below and the diff use its
        // contents.
        ConcurrentHashMap<String, BasicRepoConfig> copyOfOldBasicRepoConfigs = new ConcurrentHashMap<>(cachedBasicRepoConfigs);
        this.cachedBasicRepoConfigs = dbRepoKeysConcurrentHashMap;

        // Clear negative lookup cache entries that may now be stale after full sync
        negativeLookupCache.invalidateAll();

        if (log.isDebugEnabled()) {
            StringBuilder messageBuilder = new StringBuilder("Repo cache instance: ")
                    .append(identifier)
                    .append(". Repo keys are updated");
            if (log.isTraceEnabled()) {
                messageBuilder
                        .append(". Prev state: [")
                        .append(Joiner.on(", ").join(copyOfOldBasicRepoConfigs.keySet()))
                        .append("]. New state: [")
                        .append(Joiner.on(", ").join(dbRepoKeysConcurrentHashMap.keySet()))
                        .append("]");
            }
            log.debug(messageBuilder.toString());
        }

        // For each previously known key, the full entry is invalidated when the key is gone or its
        // modification value differs; for example, if the old map has a and b and the database now
        // has only a with a new modification value, both a and b are invalidated; keys new in the
        // database load on demand.
        copyOfOldBasicRepoConfigs.forEach((key, modification) -> {
            if (cachedBasicRepoConfigs.containsKey(key)) {
                if (cachedBasicRepoConfigs.get(key).getModification() != modification.getModification()) {
                    invalidate(key);
                    log.debug("Modification date for repo {} is changed. Repo config cache has been invalidated", key);
                }
            } else {
                invalidate(key);
                log.debug("Repo {} does not exist in DB. Repo config cache has been invalidated", key);
            }
        });

        // The diff compares the old snapshot with the raw database map; a null result means there
        // is nothing to propagate.
        RepoConfigPropagationModel propagationModel =
                RepoConfigCacheDiffCalculator.calculateCacheDiff(copyOfOldBasicRepoConfigs, dbBasicRepoConfigs);
        if (propagationModel != null) {
            callOnRepoConfigReloadAsync.accept(propagationModel);
        }
    }

    public void destroy() {
        // Only stops the scheduled sync; the caches remain readable but are no longer refreshed,
        // and any failure is logged rather than thrown.
        try {
            if (!artifactoryExecutor.isShutdown()) {
                log.trace("Destroying repo config cache...");
                artifactoryExecutor.shutdown();
                log.trace("Repo config cache has been successfully destroyed");
            }
        } catch (Throwable th) {
            log.warn("Issue occurs while destroying repo config cache. Reason: {}", th.getMessage());
        }
    }

    public Map<String, BasicRepoConfig> getCachedBasicRepoConfigs() {
        // An immutable snapshot of the current basic map.
        return Map.copyOf(cachedBasicRepoConfigs);
    }

    private com.github.benmanes.caffeine.cache.LoadingCache<String, RepoConfig> buildCaffeineCache(
            Map<String, RepoConfig> allRepoConfigs,
            long repoConfigExpirationMillis,
            int batchOperationSize,
            double optimizationRatio
    ) {
        // The loader receives the batch size, the ratio, the live count and the three database
        // functions stored by the constructor.
        CacheLoader<String, RepoConfig> cacheLoader = new RepoConfigCaffeineCacheLoader(
                batchOperationSize, optimizationRatio, this::countAll,
                getAllRepoConfigsFunction, getRepoConfigByKeyFunction, getRepoConfigsByKeysFunction
        );
        // Sized for the initial configs; every entry expires a fixed time after it is written and
        // then reloads through the loader.
        Caffeine<Object, Object> cacheBuilder = Caffeine.newBuilder()
                .initialCapacity(allRepoConfigs.size())
                .expireAfterWrite(repoConfigExpirationMillis, TimeUnit.MILLISECONDS);
        if (ConstantValues.repoConfigCacheRecordStatsEnabled.getBoolean()) {
            cacheBuilder.recordStats();
        }
        com.github.benmanes.caffeine.cache.LoadingCache<String, RepoConfig> cache = cacheBuilder.build(cacheLoader);
        if (ConstantValues.repoConfigCacheRecordStatsEnabled.getBoolean()) {
            GlobalCacheMetrics.monitorCaffeine(cache, "repo-config-cache", getClass());
        }
        // Prefilling means the first reads after construction are hits instead of loads.
        cache.putAll(allRepoConfigs);
        return cache;
    }

    private LoadingCache<String, RepoConfig> buildGuavaCache(
            Map<String, RepoConfig> allRepoConfigs,
            long repoConfigExpirationMillis,
            int batchOperationSize,
            double optimizationRatio
    ) {
        // Mirrors buildCaffeineCache with Guava's builder and loader.
        com.google.common.cache.CacheLoader<String, RepoConfig> cacheLoader = new RepoConfigGuavaCacheLoader(
                batchOperationSize, optimizationRatio, this::countAll,
                getAllRepoConfigsFunction, getRepoConfigByKeyFunction, getRepoConfigsByKeysFunction
        );
        CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder()
                .initialCapacity(allRepoConfigs.size())
                .expireAfterWrite(repoConfigExpirationMillis, TimeUnit.MILLISECONDS);
        if (ConstantValues.repoConfigCacheRecordStatsEnabled.getBoolean()) {
            cacheBuilder.recordStats();
        }
        LoadingCache<String, RepoConfig> cache = cacheBuilder.build(cacheLoader);
        if (ConstantValues.repoConfigCacheRecordStatsEnabled.getBoolean()) {
            GlobalCacheMetrics.monitorGuava(cache, "repo-config-cache", getClass());
        }
        // Prefilled for the same reason as the Caffeine cache.
        cache.putAll(allRepoConfigs);
        return cache;
    }

    @Nullable
    private RepoConfig getCacheValueCopyOrFallback(@Nonnull String repoKey) throws IllegalStateException {
        // A loader exception becomes IllegalStateException; a null load triggers a direct database
        // query whose result is returned uncached and uncopied.
        if (useCaffeine) {
            RepoConfig config;
            try {
                config = caffeineCache.get(repoKey);
            } catch (RuntimeException e) {
                String errorMessage = createCacheLoadErrorMessage(Set.of(repoKey));
                log.error(errorMessage, e);
                throw new IllegalStateException(errorMessage, e);
            }
            if (config == null) {
                return fallbackGetRepoConfigFromDb(repoKey);
            }
            return RepoConfigCopyFactory.copy(config);
        }

        try {
            // Guava signals a null load with InvalidCacheLoadException, which is routed to the
            // same direct database query as Caffeine's null.
            return RepoConfigCopyFactory.copy(guavaCache.get(repoKey));
        } catch (ExecutionException | UncheckedExecutionException e) {
            String errorMessage = createCacheLoadErrorMessage(Set.of(repoKey));
            log.error(errorMessage, e);
            throw new IllegalStateException(errorMessage, e);
        } catch (com.google.common.cache.CacheLoader.InvalidCacheLoadException e) {
            return fallbackGetRepoConfigFromDb(repoKey);
        }
    }

    private String createCacheLoadErrorMessage(Set<String> repoKeys) {
        // Example: for keys a and b, the message is "Failed to load repo configs by repo keys: [a,
        // b]".
        String repoKeysString = repoKeys.stream().limit(MAX_REPO_KEYS_PRINT_THRESHOLD)
                .collect(Collectors.joining(", "));
        if (repoKeys.size() > MAX_REPO_KEYS_PRINT_THRESHOLD) {
            repoKeysString += ", ...";
        }
        return "Failed to load repo configs by repo keys: [%s]".formatted(repoKeysString);
    }

    private RepoConfig fallbackGetRepoConfigFromDb(String repoKey) {
        log.debug("Can't get repo by key from CacheLoader. Executing a fallback query to DB...");
        // Queries the database directly, without caching the result and without touching the
        // negative cache.
        RepoConfig config = getRepoConfigByKeyFunction.apply(repoKey);
        if (config != null) {
            log.info(
                    "Fallback to DB successfully retrieved repo config from DB for repoKey: '{}'. " +
                    "Cache implementation used: '{}'",
                    repoKey, useCaffeine ? "caffeine" : "guava"
            );
        }
        return config;
    }

    /**
     * Fallback method to retrieve a repo config from DB when its key is not found in cachedBasicRepoConfigs.
     *
     * Optimization: Uses negativeLookupCache to avoid repeated DB lookups for keys
     * that are known not to exist (e.g., deleted keys or keys already looked up without a result).
     */
    @Nullable
    private RepoConfig fallbackGetRepoConfigOnCacheMiss(String repoKey) {
        // Check negative lookup cache first to avoid repeated DB queries for non-existent keys
        if (negativeLookupCache.getIfPresent(repoKey) != null) {
            log.trace("Repo key '{}' found in negative lookup cache, skipping DB query", repoKey);
            return null;
        }

        // Any exception yields null, so a database failure looks like a missing repo, but no
        // negative entry is written and the next call queries again.
        try {
            log.debug("Repo config cache miss for key '{}'. Falling back to DB...", repoKey);
            RepoConfig config = getRepoConfigByKeyFunction.apply(repoKey);
            if (config != null) {
                log.info("Cache-miss DB fallback retrieved repo config for repoKey: '{}'", repoKey);
                // Backfill the cache to avoid repeated DB queries for this key
                backfillCacheFromDbResult(repoKey, config);
                // The uncopied database object has been put into the caches, and the caller
                // receives a copy of it.
                return RepoConfigCopyFactory.copy(config);
            }

            // Cache negative lookup result to prevent repeated DB queries
            negativeLookupCache.put(repoKey, Boolean.TRUE);
            return null;
        } catch (Exception e) {
            log.warn("DB fallback failed for repo key '{}': {}", repoKey, e.getMessage());
            log.debug("DB fallback exception details", e);
            return null;
        }
    }

    /**
     * Backfills the repo cache with a config retrieved from DB after a cache miss.
     * This ensures subsequent lookups for the same key will find it in cache.
     * Also removes the key from the negative lookup cache if it was there.
     */
    private void backfillCacheFromDbResult(String repoKey, RepoConfig config) {
        // Remove from negative lookup cache if it was there
        negativeLookupCache.invalidate(repoKey);

        // Add to the appropriate cache (Caffeine or Guava)
        if (useCaffeine) {
            // Putting the entry directly means the next read is a hit, with no loader call.
            caffeineCache.put(repoKey, config);
        } else {
            guavaCache.put(repoKey, config);
        }

        // Also update cachedBasicRepoConfigs to keep it in sync
        cachedBasicRepoConfigs.put(repoKey, new BasicRepoConfig(config));
    }

    private Collection<RepoConfig> getCacheValues(
            Set<String> repoKeys, Supplier<Map<String, RepoConfig>> dbFallbackFunction
    ) throws IllegalStateException {
        // A null or empty key set returns an empty set without touching the cache.
        if (repoKeys == null || repoKeys.isEmpty()) {
            return Set.of();
        }
        if (useCaffeine) {
            try {
                // Caffeine bulk-loads the missing keys and leaves out keys the loader does not
                // return; the values view is returned as is.
                return caffeineCache.getAll(repoKeys).values();
            } catch (RuntimeException e) {
                String errorMessage = createCacheLoadErrorMessage(repoKeys);
                log.error(errorMessage);
                throw new IllegalStateException(errorMessage, e);
            }
        }

        try {
            return guavaCache.getAll(repoKeys).values();
        } catch (ExecutionException | UncheckedExecutionException e) {
            String errorMessage = createCacheLoadErrorMessage(repoKeys);
            log.error(errorMessage);
            throw new IllegalStateException(errorMessage, e);
        } catch (com.google.common.cache.CacheLoader.InvalidCacheLoadException e) {
            log.debug("Executing a fallback query to load repo configs from the DB");
            // The supplier decides the scope of the fallback: the full reload for getAll, or the
            // by-keys query for getRepositoryConfigsByKeys.
            return dbFallbackFunction.get().values();
        }
    }

    private void invalidateAll(Collection<String> keys) {
        if (useCaffeine) {
            caffeineCache.invalidateAll(keys);
        } else {
            guavaCache.invalidateAll(keys);
        }
        // Also drops the keys from the calling thread's overlay.
        invalidateVirtualResolveConfigCache(keys);
    }

    private void invalidate(String key) {
        if (useCaffeine) {
            caffeineCache.invalidate(key);
        } else {
            guavaCache.invalidate(key);
        }
        // Same as invalidateAll for a single key.
        invalidateVirtualResolveConfigCache(Set.of(key));
    }

    /**
     * Tracks thread-local repository configurations used inside a
     * {@link #runWithVirtualResolveConfigCache} call.
     * <p>
     * Each config is stored by repository key, so repeated lookups for the same
     * repository reuse the first resolved value for the rest of the call.
     */
    private static final class VirtualResolveConfigCacheState {
        // Reentrancy guard, so nested calls reuse the same thread-local map.
        private int refCount;
        /**
         * A plain HashMap is enough because each state is confined to one thread by the
         * ThreadLocal.
         */
        private final Map<String, RepoConfig> overlay = new HashMap<>();

        private RepoConfig get(String repoKey) {
            return overlay.get(repoKey);
        }

        private void remember(RepoConfig config) {
            overlay.put(config.getKey(), config);
        }

        private RepoConfig rememberIfAbsent(RepoConfig config) {
            // putIfAbsent returns the existing value, or null when the new config was stored.
            RepoConfig scopedConfig = overlay.putIfAbsent(config.getKey(), config);
            return scopedConfig == null ? config : scopedConfig;
        }

        private void remove(String repoKey) {
            overlay.remove(repoKey);
        }
    }

    private VirtualResolveConfigCacheState getActiveVirtualResolveConfigCache() {
        // The setting is read on every call; if it turns off mid-scope, lookups bypass the overlay
        // while closeVirtualResolveConfigCache still balances refCount.
        if (!ConstantValues.virtualResolveConfigThreadLocalCacheEnabled.getBoolean()) {
            return null;
        }

        VirtualResolveConfigCacheState state = virtualResolveConfigCacheHolder.get();
        // A state whose refCount has dropped to zero is treated as inactive.
        if (state == null || state.refCount <= 0) {
            return null;
        }
        return state;
    }

    private void rememberInVirtualResolveConfigCache(VirtualResolveConfigCacheState state, RepoConfig config) {
        // Null configs are not stored, so a miss in a scope is looked up again.
        if (state != null && config != null) {
            state.remember(config);
        }
    }

    private void invalidateVirtualResolveConfigCache(Collection<String> keys) {
        // Acts only on the calling thread's overlay; when called from the sync thread, other
        // threads keep their overlay values until their scope closes.
        VirtualResolveConfigCacheState state = getActiveVirtualResolveConfigCache();
        if (state != null) {
            keys.forEach(state::remove);
        }
    }

    private void closeVirtualResolveConfigCache(VirtualResolveConfigCacheState state) {
        // Removing the thread-local at zero ends the scope, and the next outer call starts with an
        // empty overlay.
        state.refCount--;
        if (state.refCount <= 0) {
            virtualResolveConfigCacheHolder.remove();
        }
    }
}
