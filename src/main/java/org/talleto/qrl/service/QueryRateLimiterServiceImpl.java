/*
 * Limits database queries per caller category, where each thread's category is held in a
 * thread-local that the `withQueryRateLimiter` helpers set and restore around a block of work.
 * When the feature flag is on, the constructor records the running servers, builds one limiter per
 * category and registers this object with the JDBC helper, which then calls `acquirePermit` per
 * query. Each category's permits from the stored config, or from built-in defaults, are split
 * evenly across running servers. Limiters are rebuilt when the config is updated or when the
 * running-server count changes, and waiting-time statistics are logged on server updates.
 */
package org.talleto.qrl.service;

import com.google.common.annotations.VisibleForTesting;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.config.ConfigurationException;
import org.talleto.lifecycle.storage.db.servers.event.ServersUpdatedEvent;
import org.talleto.qrl.enums.QueryRateLimiterType;
import org.talleto.qrl.model.QueryRateLimiterConfig;
import org.talleto.qrl.model.QueryRateLimiterSettings;
import org.talleto.qrl.strategy.ArtifactoryQueryRateLimiter;
import org.talleto.qrl.strategy.DisabledQueryRateLimiter;
import org.talleto.qrl.strategy.EnabledQueryRateLimiter;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.talleto.storage.db.util.JdbcHelper;
import org.talleto.storage.fs.service.ConfigsService;
import org.jfrog.storage.qrl.QueryRateLimiter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

import static org.talleto.common.ConstantValues.qrlEnabled;
import static org.talleto.common.ConstantValues.qrlPermitsPerTimeFrame;
import static org.talleto.common.ConstantValues.qrlStatsIntervalSecs;
import static org.talleto.common.ConstantValues.qrlTimeFrameMillis;
import static org.talleto.qrl.enums.QueryRateLimiterType.DEFAULT;
import static org.talleto.qrl.enums.QueryRateLimiterType.LOW_PRIORITY;
import static org.talleto.qrl.enums.QueryRateLimiterType.SYSTEM;
import static org.talleto.storage.db.servers.service.ArtifactoryServersCommonService.hasHeartbeat;
import static org.talleto.storage.db.servers.service.ArtifactoryServersCommonService.isRunning;
import static org.talleto.storage.fs.service.ConfigsServiceKey.ARTIFACTORY_QUERY_RATE_LIMITER;

/**
 * Serves three roles: the configuration API, the limiter the JDBC helper calls before queries, and
 * a listener for server-list changes.
 */
@Slf4j
@Service
@SuppressWarnings("UnstableApiUsage")
public class QueryRateLimiterServiceImpl implements QueryRateLimiterService, QueryRateLimiter, ApplicationListener<ServersUpdatedEvent> {

    /**
     * Each thread starts as DEFAULT, so untagged work is limited under DEFAULT settings.
     * `acquirePermit` reads this value to pick the limiter for the calling thread.
     */
    @VisibleForTesting
    static final ThreadLocal<QueryRateLimiterType> QRL_TYPE_THREAD_LOCAL = ThreadLocal.withInitial(() -> QueryRateLimiterType.DEFAULT);
    /**
     * Built once at class load from the configured constants, and used only when no config is
     * stored.
     */
    private static final QueryRateLimiterConfig QRL_DEFAULT_CONFIG = getQrlDefaultConfig();

    private final JdbcHelper jdbcHelper;
    private final AddonsManager addonsManager;
    private final ArtifactoryServersCommonService serversService;
    private final ConfigsService configsService;

    /**
     * Holds only running servers, because every list is filtered before it is stored. `getAndSet`
     * hands `onApplicationEvent` the old list to compare against.
     */
    private final AtomicReference<List<ArtifactoryServer>> servers = new AtomicReference<>(Collections.emptyList());
    /**
     * Volatile so that a map replaced by `recalculate` on one thread is seen by threads calling
     * `acquirePermit`. It stays unset when the feature is disabled, since `recalculate` returns
     * early.
     */
    private volatile Map<QueryRateLimiterType, ArtifactoryQueryRateLimiter> rateLimiters;
    /**
     * Marks the start of the current statistics window in `printsStatsIfNeeded`.
     */
    private Instant lastPrintTime = Instant.now();

    @Autowired
    public QueryRateLimiterServiceImpl(JdbcHelper jdbcHelper,
                                       AddonsManager addonsManager,
                                       ArtifactoryServersCommonService serversService,
                                       ConfigsService configsService) {
        this.jdbcHelper = jdbcHelper;
        this.addonsManager = addonsManager;
        this.serversService = serversService;
        this.configsService = configsService;
        // Runs in the constructor so the limiters exist before the JDBC helper can call back into
        // this object.
        setQueryRateLimiter();
    }

    /**
     * The order matters. Servers are stored first because `recalculate` divides permits by their
     * count, and the limiter map is built before registration so `acquirePermit` finds it.
     */
    private void setQueryRateLimiter() {
        if (isFeatureDisabled()) {
            // Don't set the query rate limiter.
            log.info("Query rate limiter is disabled");
            return;
        }
        log.info("Query rate limiter is enabled");
        // Initialize the currently running servers
        servers.set(getRunningServers(serversService.getAllArtifactoryServers()));
        // Recalculate the query rate limiter
        recalculate();
        // Set the query rate limiter in the JDBC helper
        jdbcHelper.setQueryRateLimiter(this);
    }

    private boolean isFeatureDisabled() {
        // The flag is read on every call rather than cached, and each public entry point checks
        // it.
        return !qrlEnabled.getBoolean();
    }

    /**
     * Saves the previous type and restores it in `finally`. A nested SYSTEM block inside
     * LOW_PRIORITY work therefore returns the thread to LOW_PRIORITY, even if the supplier throws.
     */
    public static <T> T withQueryRateLimiter(@NonNull QueryRateLimiterType qrlType, @NonNull Supplier<T> supplier) {
        QueryRateLimiterType qrlTypePrevious = QRL_TYPE_THREAD_LOCAL.get();
        try {
            log.debug("Setting query rate limiter type to: {}", qrlType);
            QRL_TYPE_THREAD_LOCAL.set(qrlType);
            return supplier.get();
        } finally {
            log.debug("Restoring query rate limiter type back to: {}", qrlTypePrevious);
            QRL_TYPE_THREAD_LOCAL.set(qrlTypePrevious);
        }
    }

    /**
     * Same save-and-restore as the supplier variant, for work that returns nothing.
     */
    public static void withQueryRateLimiter(@NonNull QueryRateLimiterType qrlType, @NonNull Runnable runnable) {
        QueryRateLimiterType qrlTypePrevious = QRL_TYPE_THREAD_LOCAL.get();
        try {
            log.debug("Setting query rate limiter type to: {}", qrlType);
            QRL_TYPE_THREAD_LOCAL.set(qrlType);
            runnable.run();
        } finally {
            log.debug("Restoring query rate limiter type back to: {}", qrlTypePrevious);
            QRL_TYPE_THREAD_LOCAL.set(qrlTypePrevious);
        }
    }

    @NonNull
    @Override
    public QueryRateLimiterConfig getConfig() {
        // Unlike `getRateLimiters`, this does not fall back to the default config; it throws when
        // nothing is stored.
        if (isFeatureDisabled()) {
            throw new ConfigurationException("Query rate limiter is disabled");
        }
        return Optional.ofNullable(getConfigFromDB())
                .orElseThrow(() -> new ConfigurationException("Query rate limiter configuration was not found"));
    }

    @Nullable
    private QueryRateLimiterConfig getConfigFromDB() {
        // Reads under SYSTEM, which maps to a disabled limiter, so reading the config is never
        // throttled.
        QueryRateLimiterConfig qrlConfig = withQueryRateLimiter(SYSTEM, () ->
                configsService.getConfig(ARTIFACTORY_QUERY_RATE_LIMITER, QueryRateLimiterConfig.class));
        log.debug("Getting config from DB: {}", qrlConfig);
        return qrlConfig;
    }

    @Override
    public void updateConfig(@NonNull QueryRateLimiterConfig qrlConfig) {
        if (isFeatureDisabled()) {
            throw new ConfigurationException("Query rate limiter is disabled");
        }
        // Validation inside `updateConfigToDB` throws before anything is stored. On success, other
        // nodes are told to recalculate and then this node does the same.
        updateConfigToDB(qrlConfig);
        // Recalculate the new permits per server
        propagateRecalculation();
        recalculate();
    }

    private void updateConfigToDB(@NonNull QueryRateLimiterConfig qrlConfig) {
        // Every type except SYSTEM must have a settings entry, and missing types are named in the
        // exception. SYSTEM entries are not required. Duplicate entries for a type pass this
        // check, and `getRateLimiter` then uses the first one found.
        Set<QueryRateLimiterType> qrlSettings = qrlConfig.qrlSettings().stream()
                .map(QueryRateLimiterSettings::qrlType)
                .collect(Collectors.toSet());
        Set<QueryRateLimiterType> configurableRateLimiters = Arrays.stream(QueryRateLimiterType.values())
                .filter(qrlType -> qrlType != SYSTEM)
                .collect(Collectors.toSet());
        configurableRateLimiters.removeAll(qrlSettings);
        if (!configurableRateLimiters.isEmpty()) {
            throw new ConfigurationException("Could not find settings for types: " + configurableRateLimiters);
        }

        log.debug("Updating config to DB: {}", qrlConfig);
        // Written under SYSTEM so the write is not throttled, with the current time in
        // milliseconds as its timestamp.
        withQueryRateLimiter(SYSTEM, () ->
                configsService.addOrUpdateConfig(ARTIFACTORY_QUERY_RATE_LIMITER,
                        qrlConfig, System.currentTimeMillis())
        );
    }

    private void propagateRecalculation() {
        log.info("Propagating query rate limiter recalculation");
        // Hands the cluster-wide notification to the HA addon.
        addonsManager.addonByType(HaCommonAddon.class).propagateQueryRateLimiterRecalculation();
    }

    @Override
    public void recalculate() {
        if (isFeatureDisabled()) {
            return;
        }
        log.info("Recalculating query rate limiter");
        // The whole map is replaced rather than changed in place, so a reader sees either the old
        // map or the new one complete.
        rateLimiters = getRateLimiters();
        log.debug("Rate limiters: {}", rateLimiters);
    }

    @Override
    public void acquirePermit() {
        // The key is the calling thread's type. SYSTEM resolves to the disabled limiter built in
        // `getRateLimiter`.
        rateLimiters.get(QRL_TYPE_THREAD_LOCAL.get()).acquirePermit();
    }

    @Override
    public void onApplicationEvent(ServersUpdatedEvent event) {
        if (isFeatureDisabled()) {
            return;
        }
        // Only the count is compared, because per-server shares depend on nothing else. Replacing
        // one running server with another, with the count unchanged, triggers no recalculation.
        List<ArtifactoryServer> updatedServers = getRunningServers(event.getUpdatedServers());
        List<ArtifactoryServer> oldServers = servers.getAndSet(updatedServers);
        if (oldServers.size() != updatedServers.size()) {
            // The running servers count has changed, recalculate the query rate limiter
            log.debug("Running servers count has changed from {} to {}", oldServers.size(), updatedServers.size());
            recalculate();
        }

        // Statistics are checked only when server updates arrive, so the logging interval is at
        // least `qrlStatsIntervalSecs` and depends on how often events come.
        printsStatsIfNeeded();
    }

    private void printsStatsIfNeeded() {
        Instant now = Instant.now();
        // Truncated to whole seconds.
        long duration = Duration.between(lastPrintTime, now).toSeconds();
        if (duration < qrlStatsIntervalSecs.getLong()) {
            return;
        }

        // Go over all rate limiters except SYSTEM and print the stats
        rateLimiters.entrySet().stream()
                .filter(qrlType -> qrlType.getKey() != SYSTEM)
                .forEach(qrlType -> {
                    // The cast holds because `getRateLimiter` returns an `EnabledQueryRateLimiter`
                    // for every type other than SYSTEM.
                    EnabledQueryRateLimiter enabledQrl = (EnabledQueryRateLimiter) qrlType.getValue();
                    long totalAcquireTimeMillis = enabledQrl.getTotalAcquireTimeMillisAndReset();
                    // Share of the window spent waiting for permits. For example, 1500 ms of
                    // waiting in a 60-second window gives 150000 / 60000.0 = 2.5, truncated to 2.
                    // Waits from several threads add up, so the value can exceed 100.
                    int percentage = (int) (100 * totalAcquireTimeMillis / (1000.0 * duration));
                    if (percentage > 0) {
                        // The type's message is the log format, filled with the percentage and the
                        // window length in seconds.
                        log.info(qrlType.getKey().getMessage(), percentage, duration);
                    }
                });

        // Starts a new window. The acquire-time totals were already reset by
        // `getTotalAcquireTimeMillisAndReset`.
        lastPrintTime = now;
    }

    @NonNull
    private Map<QueryRateLimiterType, ArtifactoryQueryRateLimiter> getRateLimiters() {
        // With no stored config, limiters are built from the defaults computed at class load.
        QueryRateLimiterConfig qrlConfig = Optional.ofNullable(getConfigFromDB()).orElse(QRL_DEFAULT_CONFIG);
        Map<QueryRateLimiterType, ArtifactoryQueryRateLimiter> rateLimitersMap =
                Arrays.stream(QueryRateLimiterType.values())
                        .collect(Collectors.toMap(Function.identity(), qrlType -> getRateLimiter(qrlType, qrlConfig)));
        // Copied into an EnumMap keyed by the enum, covering every type including SYSTEM.
        return new EnumMap<>(rateLimitersMap);
    }

    @NonNull
    private ArtifactoryQueryRateLimiter getRateLimiter(@NonNull QueryRateLimiterType qrlType, @NonNull QueryRateLimiterConfig qrlConfig) {
        // SYSTEM operations are not rate-limited
        if (qrlType == SYSTEM) {
            return DisabledQueryRateLimiter.create();
        }

        // Throws if the config lacks the type, for example a stored config with no LOW_PRIORITY
        // entry.
        QueryRateLimiterSettings qrlSettings = qrlConfig.qrlSettings().stream()
                .filter(e -> e.qrlType() == qrlType)
                .findFirst()
                .orElseThrow(() -> new ConfigurationException("Could not find settings for type: " + qrlType));

        // Only the permit count is divided among servers; the time frame is used as configured.
        return EnabledQueryRateLimiter.create(qrlType, getPermitsPerServer(qrlType, qrlSettings.permitsPerTimeFrame()),
                qrlSettings.timeFrameMillis());
    }

    private int getPermitsPerServer(QueryRateLimiterType qrlType, int permits) {
        // Each node gets an equal share of the cluster-wide budget, using integer division, and at
        // least one server is counted. For example, 100 permits across 3 running servers gives 33
        // per server, and never less than one. The list is filtered for running servers again here.
        int permitsPerServer = Math.max(Math.min(1, permits), permits / Math.max(1, getRunningServers(servers.get()).size()));
        log.debug("{} query rate limiter: Permits per server: {}", qrlType, permitsPerServer);
        return permitsPerServer;
    }

    @NonNull
    private List<ArtifactoryServer> getRunningServers(List<ArtifactoryServer> servers) {
        // A server counts only if it is both running and has a heartbeat.
        return servers.stream()
                .filter(isRunning.and(hasHeartbeat))
                .toList();
    }

    @NonNull
    private static QueryRateLimiterConfig getQrlDefaultConfig() {
        // Default settings for the DEFAULT and LOW_PRIORITY types
        int permitsPerTimeFrame = qrlPermitsPerTimeFrame.getInt();
        int timeFrameMillis = qrlTimeFrameMillis.getInt();
        QueryRateLimiterSettings defaultSettings = new QueryRateLimiterSettings(DEFAULT, permitsPerTimeFrame,
                timeFrameMillis);
        QueryRateLimiterSettings lowPrioritySettings = new QueryRateLimiterSettings(LOW_PRIORITY, permitsPerTimeFrame,
                timeFrameMillis);
        return new QueryRateLimiterConfig(Set.of(defaultSettings, lowPrioritySettings));
    }
}
