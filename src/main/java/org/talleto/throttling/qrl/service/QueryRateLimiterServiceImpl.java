/*
 * Throttles database queries by priority class. Each thread carries a QueryRateLimiterType in a
 * thread-local, and the limiter map built by recalculate() chooses which limiter acquirePermit and
 * updateExecutionTime use. The map is built from the config stored under
 * ARTIFACTORY_QUERY_RATE_LIMITER, or from defaults taken from constants, together with the current
 * list of running servers. recalculate() then registers this instance with the JDBC helper. Config
 * updates and deletes write to the store, ask other nodes to recalculate through the HA addon, and
 * then rebuild locally. A repeating job publishes per-type metrics, and HTTP requests whose path
 * matches a regex run under LOW_PRIORITY.
 */
package org.talleto.throttling.qrl.service;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.config.ConfigurationException;
import org.talleto.lifecycle.storage.db.servers.event.ServersUpdatedEvent;
import org.talleto.metrics.core.CoreMetricsRegistry;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.spring.ContextCreationListener;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.throtlling.common.enums.IRateLimiterType;
import org.talleto.throtlling.common.model.RateLimiterConfig;
import org.talleto.throtlling.common.model.RateLimiterSettings;
import org.talleto.throtlling.qrl.enums.QueryRateLimiterType;
import org.talleto.throtlling.qrl.model.QueryRateLimiterMetrics;
import org.talleto.throtlling.qrl.service.LowPriorityRunnable;
import org.talleto.throtlling.qrl.service.QueryRateLimiterService;
import org.talleto.throttling.lh.config.LoadHealerActivity;
import org.talleto.throttling.lh.service.LoadHealerService;
import org.talleto.throttling.qrl.metrics.QueryRateLimiterMetricsJob;
import org.talleto.throttling.qrl.type.ArtifactoryQueryRateLimiter;
import org.talleto.throttling.qrl.type.EnabledQueryRateLimiter;
import org.talleto.throttling.qrl.type.QueryRateLimiterFactory;
import org.talleto.webapp.servlet.RequestUtils;
import org.jfrog.storage.qrl.QueryRateLimiter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

import static org.talleto.common.ConstantValues.qrlDefaultPermitsPerTimeFrame;
import static org.talleto.common.ConstantValues.qrlDefaultTimeFrameMillis;
import static org.talleto.common.ConstantValues.qrlDefaultTimeQuota;
import static org.talleto.common.ConstantValues.qrlEnabled;
import static org.talleto.common.ConstantValues.qrlLowPriorityAdditionalList;
import static org.talleto.common.ConstantValues.qrlLowPriorityDefaultList;
import static org.talleto.common.ConstantValues.qrlLowPriorityPermitsPerTimeFrame;
import static org.talleto.common.ConstantValues.qrlLowPriorityTimeFrameMillis;
import static org.talleto.common.ConstantValues.qrlLowPriorityTimeQuota;
import static org.talleto.common.ConstantValues.qrlMetricsIntervalSecs;
import static org.talleto.storage.db.servers.service.ArtifactoryServersCommonService.hasHeartbeat;
import static org.talleto.storage.db.servers.service.ArtifactoryServersCommonService.isRunning;
import static org.talleto.storage.fs.service.ConfigsServiceKey.ARTIFACTORY_QUERY_RATE_LIMITER;
import static org.talleto.throtlling.qrl.enums.QueryRateLimiterType.LOW_PRIORITY;
import static org.talleto.throtlling.qrl.enums.QueryRateLimiterType.SYSTEM;
import static org.talleto.util.ThreadMarker.isMarkedBy;

@Slf4j
@Service
public class QueryRateLimiterServiceImpl implements QueryRateLimiterService, QueryRateLimiter, ApplicationListener<ServersUpdatedEvent>, ContextCreationListener {
    /**
     * Holds the limiter type for the current thread, starting at DEFAULT. The withQueryRateLimiter
     * variants and handleLowPriorityRequest set it and then put the previous value back in a
     * finally block. Because of that restore, a nested SYSTEM call made inside a LOW_PRIORITY
     * block returns to LOW_PRIORITY when it finishes.
     */
    @VisibleForTesting
    static final ThreadLocal<QueryRateLimiterType> QRL_TYPE_THREAD_LOCAL = ThreadLocal.withInitial(() -> QueryRateLimiterType.DEFAULT);

    /**
     * Field initializers run before the constructor body, so the default config and the pattern
     * are built from constants once per instance. The pattern is never rebuilt afterwards, while
     * getConfig() builds a new default config on each call.
     */
    private final RateLimiterConfig qrlDefaultConfig = getQrlDefaultConfig(); // used when custom config is not available
    /**
     * Null when the default list is blank or the combined regex fails to compile; either case
     * turns low-priority matching off.
     */
    private final Pattern lowPriorityPattern = getLowPriorityPattern();

    private final ArtifactoryJdbcHelper jdbcHelper;
    private final AddonsManager addonsManager;
    private final ArtifactoryServersCommonService serversService;
    private final ConfigsService configsService;
    private final TaskService taskService;
    private final CoreMetricsRegistry coreMetricsRegistry;
    /**
     * Snapshot of running servers, swapped as a whole by onApplicationEvent and passed to the
     * factory on every rebuild.
     */
    private final AtomicReference<List<ArtifactoryServer>> servers = new AtomicReference<>(Collections.emptyList());
    private final LoadHealerService loadHealerService;
    /**
     * Volatile so that query threads see a rebuilt map as soon as it is assigned. acquirePermit,
     * updateExecutionTime and collectMetrics read it directly, so they depend on at least one
     * successful recalculate().
     */
    private volatile Map<QueryRateLimiterType, ArtifactoryQueryRateLimiter> rateLimiters;
    /**
     * Start of the current metrics window. collectMetrics measures the window from here and moves
     * it forward after publishing.
     */
    private Instant lastPrintTime = Instant.now();

    @Autowired
    public QueryRateLimiterServiceImpl(ArtifactoryJdbcHelper jdbcHelper,
                                       AddonsManager addonsManager,
                                       ArtifactoryServersCommonService serversService,
                                       ConfigsService configsService,
                                       TaskService taskService,
                                       CoreMetricsRegistry coreMetricsRegistry, LoadHealerService loadHealerService) {
        this.jdbcHelper = jdbcHelper;
        this.addonsManager = addonsManager;
        this.serversService = serversService;
        this.configsService = configsService;
        this.taskService = taskService;
        this.coreMetricsRegistry = coreMetricsRegistry;
        this.loadHealerService = loadHealerService;
        // Builds the limiters during construction, so they are in place before the JDBC helper
        // routes any query through this instance.
        setQueryRateLimiter();
    }

    private void setQueryRateLimiter() {
        if (isFeatureDisabled()) {
            log.info("Query rate limiter is disabled");
            return;
        }
        log.info("Query rate limiter is enabled");
        // The servers must be seeded before recalculate(), because getRateLimiters reads this
        // reference when it creates each limiter.
        servers.set(getRunningServers(serversService.getAllArtifactoryServers()));
        recalculate();
    }

    @Override
    public boolean isFeatureDisabled() {
        return !qrlEnabled.getBoolean();
    }

    /**
     * Runs the supplier with the given type active on this thread and returns its result. When
     * shouldBypassQRL holds, the supplier runs with whatever type is already set.
     */
    public static <T> T withQueryRateLimiter(@Nonnull  QueryRateLimiterType qrlType, @Nonnull Supplier<T> supplier) {
        if (shouldBypassQRL(qrlType)) {
            return supplier.get();
        }
        QueryRateLimiterType qrlTypePrevious = QRL_TYPE_THREAD_LOCAL.get();
        try {
            log.trace("Setting query rate limiter type to: {}", qrlType);
            QRL_TYPE_THREAD_LOCAL.set(qrlType);
            return supplier.get();
        } finally {
            log.trace("Restoring query rate limiter type back to: {}", qrlTypePrevious);
            QRL_TYPE_THREAD_LOCAL.set(qrlTypePrevious);
        }
    }

    /**
     * Runnable counterpart of the supplier variant, with the same bypass check and the same
     * restore in finally.
     */
    public static void withQueryRateLimiter(@Nonnull QueryRateLimiterType qrlType, @Nonnull Runnable runnable) {
        if (shouldBypassQRL(qrlType)) {
            runnable.run();
            return;
        }
        QueryRateLimiterType qrlTypePrevious = QRL_TYPE_THREAD_LOCAL.get();
        try {
            log.trace("Setting query rate limiter type to: {}", qrlType);
            QRL_TYPE_THREAD_LOCAL.set(qrlType);
            runnable.run();
        } finally {
            log.trace("Restoring query rate limiter type back to: {}", qrlTypePrevious);
            QRL_TYPE_THREAD_LOCAL.set(qrlTypePrevious);
        }
    }

    private static boolean shouldBypassQRL(@Nonnull QueryRateLimiterType qrlType) {
        // Only LOW_PRIORITY can be skipped, and only on threads marked with this name; every other
        // type is always applied.
        return qrlType == QueryRateLimiterType.LOW_PRIORITY && isMarkedBy("avoid-query-rate-limiter-low-priority");
    }

    @Nonnull
    public RateLimiterConfig getConfig() {
        if (isFeatureDisabled()) {
            throw new ConfigurationException("Query rate limiter is disabled");
        }
        // A missing stored config falls back to a newly built default each time, so a caller that
        // edits the result does not touch the qrlDefaultConfig field.
        return Optional.ofNullable(getConfigFromDB())
                .orElseGet(this::getQrlDefaultConfig);
    }

    @Nullable
    private RateLimiterConfig getConfigFromDB() {
        // The read runs under SYSTEM, so loading the config is throttled by the SYSTEM limiter and
        // not by the caller's type.
        RateLimiterConfig qrlConfig = withQueryRateLimiter(SYSTEM, () ->
                configsService.getConfig(ARTIFACTORY_QUERY_RATE_LIMITER, RateLimiterConfig.class));
        log.debug("Getting config from DB: {}", qrlConfig);
        if (qrlConfig != null) {
            updateUndefinedFieldsIfNeeded(qrlConfig);
        }
        return qrlConfig;
    }

    /**
     * Fills each null field with a constant chosen by type: DEFAULT gets the default constants and
     * every other type gets the low-priority ones. The config is written back only when at least
     * one field was filled, so later reads find a complete record.
     */
    private void updateUndefinedFieldsIfNeeded(final RateLimiterConfig config) {
        log.debug("Updating undefined fields of QRL config: {}", config);
        boolean hasChanges = false;
        for (RateLimiterSettings settings : config.rlSettings()) {
            if (settings.getTimeQuota() == null) {
                settings.setTimeQuota(
                        settings.getRlType() == QueryRateLimiterType.DEFAULT ? qrlDefaultTimeQuota.getInt() : qrlLowPriorityTimeQuota.getInt()
                );
                hasChanges = true;
            }
            if (settings.getTimeFrameMillis() == null) {
                settings.setTimeFrameMillis(
                        settings.getRlType() == QueryRateLimiterType.DEFAULT ? qrlDefaultTimeFrameMillis.getInt() : qrlLowPriorityTimeFrameMillis.getInt()
                );
                hasChanges = true;
            }
            if (settings.getPermitsPerTimeFrame() == null) {
                settings.setPermitsPerTimeFrame(
                        settings.getRlType() == QueryRateLimiterType.DEFAULT ? qrlDefaultPermitsPerTimeFrame.getInt() : qrlLowPriorityPermitsPerTimeFrame.getInt()
                );
                hasChanges = true;
            }
        }
        if (hasChanges) {
            log.debug("QRL config changed: {}, updating config in DB", config);
            withQueryRateLimiter(SYSTEM, () -> configsService.addOrUpdateConfig(ARTIFACTORY_QUERY_RATE_LIMITER, config, System.currentTimeMillis()));
        }
    }

    /**
     * Order matters: store the new config first so that other nodes and the local rebuild both
     * read it, then propagate, then rebuild here.
     */
    public void updateConfig(@Nonnull RateLimiterConfig qrlConfig) {
        if (isFeatureDisabled()) {
            throw new ConfigurationException("Query rate limiter is disabled");
        }
        updateConfigToDB(qrlConfig);
        propagateRecalculation();
        recalculate();
    }

    /**
     * Any configurable type (all but SYSTEM) missing from the request gets its stored settings
     * copied into the caller's own settings set, which must therefore be mutable.
     */
    private void updateConfigToDB(@Nonnull RateLimiterConfig qrlConfig) {
        // check if qrlConfig contains all QueryRateLimiterType except SYSTEM
        Set<IRateLimiterType> qrlSettings = qrlConfig.rlSettings()
                .stream()
                .map(RateLimiterSettings::getRlType)
                .collect(Collectors.toSet());
        // Every enum value except SYSTEM; after removeAll, this set holds the types the request
        // left out.
        Set<QueryRateLimiterType> configurableRateLimiters = Arrays.stream(QueryRateLimiterType.values())
                .filter(qrlType -> qrlType != QueryRateLimiterType.SYSTEM)
                .collect(Collectors.toSet());
        // remove qrl types present in qrlConfig
        configurableRateLimiters.removeAll(qrlSettings);
        // when some types are missing, copy the settings of the current config
        if (!configurableRateLimiters.isEmpty()) {
            log.debug("Could not find settings for types: {}", configurableRateLimiters);
            // Appends the stored settings for each omitted type to the caller's own set. For
            // example, a request holding only DEFAULT gains the current LOW_PRIORITY entry before
            // the merge.
            getConfig().rlSettings().stream().filter(stgs -> configurableRateLimiters.contains(stgs.getRlType())).forEach(qrlConfig.rlSettings()::add);
        }

        // Merges into the current config rather than replacing it, so types and fields the request
        // leaves null keep their stored values.
        RateLimiterConfig mergedConfig = mergeNewConfigToExisting(qrlConfig);
        log.debug("Updating config to DB: {}", qrlConfig);
        withQueryRateLimiter(SYSTEM, () -> configsService.addOrUpdateConfig(ARTIFACTORY_QUERY_RATE_LIMITER,
                mergedConfig, System.currentTimeMillis()));
    }

    /**
     * For each incoming entry, finds the existing entry of the same type and overwrites its
     * permits and time frame only when they are non-null. The time quota is always set: to the
     * given value, or reset to the type's constant. Example: stored DEFAULT has permits 100 and
     * quota 500; an incoming DEFAULT with permits 200 and a null quota yields permits 200, an
     * unchanged frame and quota qrlDefaultTimeQuota. Types not present in the existing config are
     * added as they are.
     */
    private RateLimiterConfig mergeNewConfigToExisting(final RateLimiterConfig newConfig) {
        RateLimiterConfig existing = getConfig();
        for (RateLimiterSettings stgs : newConfig.rlSettings()) {
            existing.rlSettings()
                    .stream()
                    .filter(it -> it.getRlType() == stgs.getRlType())
                    .findFirst()
                    .ifPresentOrElse(
                            cfg -> {
                                if (stgs.getPermitsPerTimeFrame() != null) {
                                    cfg.setPermitsPerTimeFrame(stgs.getPermitsPerTimeFrame());
                                }
                                if (stgs.getTimeFrameMillis() != null) {
                                    cfg.setTimeFrameMillis(stgs.getTimeFrameMillis());
                                }
                                if (stgs.getTimeQuota() != null) {
                                    cfg.setTimeQuota(stgs.getTimeQuota());
                                } else {
                                    // If the user didn't specify the time quota, we will use the default value depending on the type
                                    cfg.setTimeQuota(
                                            cfg.getRlType() == QueryRateLimiterType.DEFAULT ?
                                                    qrlDefaultTimeQuota.getInt() :
                                                    qrlLowPriorityTimeQuota.getInt());
                                }
                            },
                            () -> existing.rlSettings().add(stgs)
                    );
        }
        return existing;
    }

    /**
     * After the stored config is removed, getConfigFromDB returns null and the rebuild falls back
     * to qrlDefaultConfig; other nodes are told to do the same.
     */
    public void deleteConfig() {
        if (isFeatureDisabled()) {
            throw new ConfigurationException("Query rate limiter is disabled");
        }
        deleteConfigFromDB();
        propagateRecalculation();
        recalculate();
    }

    private void deleteConfigFromDB() {
        log.debug("Deleting config from DB");
        withQueryRateLimiter(SYSTEM, () ->
                configsService.deleteConfig(ARTIFACTORY_QUERY_RATE_LIMITER.getKeyName()));
    }

    private void propagateRecalculation() {
        log.info("Propagating query rate limiter recalculation");
        // Asks the other nodes, through the HA addon, to run their own recalculation.
        addonsManager.addonByType(HaCommonAddon.class).propagateQueryRateLimiterRecalculation();
    }

    /**
     * Does nothing while the feature is disabled. The map is assigned only after getRateLimiters
     * returns, so if building fails, the error is logged and the previous map stays in use.
     */
    public void recalculate() {
        if (isFeatureDisabled()) {
            return;
        }
        try {
            log.info("Recalculating query rate limiter");
            rateLimiters = getRateLimiters();
            jdbcHelper.setQueryRateLimiter(this);
            log.debug("Rate limiters: {}", rateLimiters);
        } catch (Exception e) {
            log.error("Recalculation failed: {}", e.getMessage(), e);
        }
    }

    /**
     * Chooses the limiter by the thread's current type. The map holds an entry for every enum
     * value, so any type set on the thread finds a limiter.
     */
    public void acquirePermit() {
        rateLimiters.get(QRL_TYPE_THREAD_LOCAL.get())
                .acquirePermit();
    }

    /**
     * Reports the query time to the same limiter that acquirePermit used for this thread's type.
     */
    public void updateExecutionTime(int queryTime) {
        rateLimiters.get(QRL_TYPE_THREAD_LOCAL.get())
                .updateExecutionTime(queryTime);
    }

    @Override
    public void onApplicationEvent(ServersUpdatedEvent event) {
        if (isFeatureDisabled()) {
            return;
        }
        // Only servers that are running and have a heartbeat are counted, matching the filter used
        // when limiters are built.
        List<ArtifactoryServer> updatedServers = getRunningServers(event.getUpdatedServers());
        List<ArtifactoryServer> oldServers = servers.getAndSet(updatedServers);
        // Only a change in count triggers a rebuild. Swapping one node for another, for example 3
        // running before and 3 after, updates the snapshot without recalculating.
        if (oldServers.size() != updatedServers.size()) {
            log.debug("Running servers count has changed from {} to {}", oldServers.size(), updatedServers.size());
            recalculate();
        }
    }

    @Override
    public void onContextCreated() {
        if (isFeatureDisabled()) {
            return;
        }
        long interval = qrlMetricsIntervalSecs.getLong();
        Task qrlMetricsTask = TaskUtils.createRepeatingTask(QueryRateLimiterMetricsJob.class, TimeUnit.SECONDS.toMillis(interval), 0);
        log.debug("Scheduling QueryRateLimiterMetricsJob to run every {} seconds", interval);
        taskService.startTask(qrlMetricsTask, false);
        log.debug("Scheduled QueryRateLimiterMetricsJob to run every {} seconds", interval);
    }

    /**
     * Uses the cached qrlDefaultConfig field when nothing is stored. The factory is called once
     * per enum value with the same config and running-server list, and the result is copied into
     * an EnumMap keyed by type.
     */
    @Nonnull
    private Map<QueryRateLimiterType, ArtifactoryQueryRateLimiter> getRateLimiters() {
        RateLimiterConfig qrlConfig = Optional.ofNullable(getConfigFromDB()).orElse(qrlDefaultConfig);
        Map<QueryRateLimiterType, ArtifactoryQueryRateLimiter> rateLimitersMap = Arrays.stream(QueryRateLimiterType.values())
                .collect(Collectors.toMap(Function.identity(),
                        qrlType -> QueryRateLimiterFactory.create(qrlType, qrlConfig, getRunningServers(servers.get()))));
        return new EnumMap<>(rateLimitersMap);
    }

    @Nonnull
    private List<ArtifactoryServer> getRunningServers(@Nonnull List<ArtifactoryServer> servers) {
        // A server is kept only when both isRunning and hasHeartbeat hold.
        return servers.stream()
                .filter(isRunning.and(hasHeartbeat))
                .toList();
    }

    /**
     * Holds DEFAULT and LOW_PRIORITY settings only; no SYSTEM entry is defined here.
     */
    @Nonnull
    private RateLimiterConfig getQrlDefaultConfig() {
        RateLimiterSettings defaultSettings = new RateLimiterSettings(
                QueryRateLimiterType.DEFAULT,
                qrlDefaultPermitsPerTimeFrame.getInt(),
                qrlDefaultTimeFrameMillis.getInt(),
                qrlDefaultTimeQuota.getInt());

        RateLimiterSettings lowPrioritySettings = new RateLimiterSettings(
                QueryRateLimiterType.LOW_PRIORITY,
                qrlLowPriorityPermitsPerTimeFrame.getInt(),
                qrlLowPriorityTimeFrameMillis.getInt(),
                qrlLowPriorityTimeQuota.getInt()
        );

        return new RateLimiterConfig(Set.of(defaultSettings, lowPrioritySettings));
    }

    /**
     * Converts the slowed-down totals into percentages of the time since the last call, logs the
     * type's message when slowdown is above zero, and publishes the result. It casts each
     * non-SYSTEM limiter to EnabledQueryRateLimiter, so the factory must return that subtype for
     * those types.
     */
    @Override
    public void collectMetrics() {
        Instant now = Instant.now();
        long duration = Duration.between(lastPrintTime, now).toMillis();

        Map<QueryRateLimiterType, QueryRateLimiterMetrics> currentMetrics = getMetricsMap();
        currentMetrics.forEach((qrlType, qrlMetrics) -> {
            int slowedDownPercentage = calculatePercentage(qrlMetrics.getTotalSlowedDownMillis(), duration);
            int slowedDownTimePercentage = calculatePercentage(qrlMetrics.getTotalSlowedDownByTimeQuotaMillis(), duration);
            qrlMetrics.setTotalSlowedDownPercentage(slowedDownPercentage);
            qrlMetrics.setTotalSlowedDownByTimePercentage(slowedDownTimePercentage);

            EnabledQueryRateLimiter enabledQrl = (EnabledQueryRateLimiter) rateLimiters.get(qrlType);
            if (slowedDownPercentage > 0) {
                log.info(qrlType.getMessage(),
                        enabledQrl.getPermitsPerTimeFrame(),
                        enabledQrl.getTimeFrameMillis(),
                        slowedDownPercentage);
            }

            // Scales permits per frame to permits per metrics interval. Example: a 60 s interval
            // and a 1000 ms frame give a factor of 60; with 10 permits per frame, the total is
            // 600.
            double factor = (double) TimeUnit.SECONDS.toMillis(qrlMetricsIntervalSecs.getInt()) / enabledQrl.getTimeFrameMillis();
            long permitsPerInterval = (long) (enabledQrl.getPermitsPerTimeFrame() * factor);
            qrlMetrics.setTotalPermits(permitsPerInterval);
        });

        coreMetricsRegistry.setQueryRateLimiterMetrics(currentMetrics);
        // Moved forward only after publishing, so the next call measures from this call's start.
        lastPrintTime = now;
    }

    private int calculatePercentage(long totalValue, long duration) {
        // Example: 3000 ms slowed in a 60000 ms window gives 5. The result is capped at 100, and
        // max(1, duration) avoids dividing by zero when two calls fall in the same millisecond.
        return Math.min(100, (int) ((100 * totalValue) / Math.max(1, duration)));
    }

    private Map<QueryRateLimiterType, QueryRateLimiterMetrics> getMetricsMap() {
        // SYSTEM is left out, so metrics cover only the other types.
        return rateLimiters.entrySet().stream()
                .filter(entry -> entry.getKey() != QueryRateLimiterType.SYSTEM)
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> {
                            EnabledQueryRateLimiter enabledQrl = (EnabledQueryRateLimiter) entry.getValue();
                            return enabledQrl.getMetrics();
                        }
                ));
    }

    @Nullable
    private Pattern getLowPriorityPattern() {
        try {
            String defaultList = qrlLowPriorityDefaultList.getString();
            if (defaultList.isBlank()) {
                return null;
            }

            String additionalList = qrlLowPriorityAdditionalList.getString();
            // Joins the two lists with regex alternation; for example, "/a/.*" and "/b/.*" become
            // "/a/.*|/b/.*". A blank additional list leaves the default list unchanged.
            return Pattern.compile(defaultList + (additionalList.isBlank() ? "" : "|" + additionalList));
        } catch (PatternSyntaxException e) {
            log.error("Query rate limiter low priority regex compilation failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Requests whose path matches run under LOW_PRIORITY, inside the load healer's
     * QRL_LOW_PRIORITY_REQUESTS activity; all other requests run directly with the thread's
     * current type.
     */
    public void wrapRequestWithLowPriority(@Nonnull HttpServletRequest request, @Nonnull LowPriorityRunnable runnable) throws ServletException, IOException {
        if (isMatchesLowPriority(request)) {
            loadHealerService.executeWithActivity(LoadHealerActivity.QRL_LOW_PRIORITY_REQUESTS, null,
                    () -> handleLowPriorityRequest(runnable));
        } else {
            runnable.run();
        }
    }

    private void handleLowPriorityRequest(@Nonnull LowPriorityRunnable runnable) throws ServletException, IOException {
        // Uses the same thread marker as shouldBypassQRL, so a marked thread keeps its current
        // type.
        if (isMarkedBy("avoid-query-rate-limiter-low-priority")) {
            runnable.run();
            return;
        }
        QueryRateLimiterType qrlTypePrevious = QRL_TYPE_THREAD_LOCAL.get();
        try {
            log.trace("Setting query rate limiter type to: LOW_PRIORITY");
            QRL_TYPE_THREAD_LOCAL.set(LOW_PRIORITY);
            runnable.run();
        } finally {
            log.trace("Restoring query rate limiter type back to: {}", qrlTypePrevious);
            QRL_TYPE_THREAD_LOCAL.set(qrlTypePrevious);
        }
    }

    private boolean isMatchesLowPriority(@Nonnull HttpServletRequest request) {
        if (isFeatureDisabled() || lowPriorityPattern == null) {
            return false;
        }
        // matches() requires the whole servlet path to fit the pattern, not just a part of it.
        String path = RequestUtils.getServletPathFromRequest(request);
        return lowPriorityPattern.matcher(path).matches();
    }
}
