/*
 * Applies outbound request rate limiting with one limiter per RequestRateLimiterType, built from
 * the config manager's current config. Permits are split across the running servers. The
 * constructor loads the running servers and builds the limiter map. Config updates, config deletes
 * and changes in the running-server count then rebuild the map through recalculate, which swaps in
 * a whole new map. When rrlEnabled is false, most entry points return early or throw, and no map
 * is built.
 */
package org.talleto.throttling.rrl.service;

import static org.talleto.storage.db.servers.service.ArtifactoryServersCommonService.hasHeartbeat;
import static org.talleto.storage.db.servers.service.ArtifactoryServersCommonService.isRunning;
import static org.talleto.throtlling.rrl.enums.RequestRateLimiterType.DOCKERHUB_REQUEST_REMOTE_REPO;
import static org.talleto.throtlling.rrl.enums.RequestRateLimiterType.GCR_REQUEST_REMOTE_REPO;
import static org.talleto.throtlling.rrl.enums.RequestRateLimiterType.OTHER_REQUEST_OUT;
import static org.talleto.throtlling.rrl.enums.RequestRateLimiterType.QUAY_REQUEST_REMOTE_REPO;
import static org.talleto.throttling.rrl.service.RateLimiterConfigManager.getRlSettings;

import com.google.common.annotations.VisibleForTesting;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.common.ConstantValues;
import org.talleto.config.ConfigurationException;
import org.talleto.download.RateLimiterException;
import org.talleto.lifecycle.storage.db.servers.event.ServersUpdatedEvent;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.throtlling.common.model.RateLimiterConfig;
import org.talleto.throtlling.common.model.RateLimiterSettings;
import org.talleto.throtlling.rrl.enums.RequestRateLimiterType;
import org.talleto.throtlling.rrl.service.RequestRateLimiterConfigService;
import org.talleto.throttling.rrl.strategy.DisabledRequestRateLimiter;
import org.talleto.throttling.rrl.strategy.GenericDropRateLimiter;
import org.talleto.throttling.rrl.strategy.InternalRequestRateLimiter;
import org.talleto.throttling.rrl.strategy.RequestRateLimiterService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class RequestRateLimiterServiceImpl implements
        RequestRateLimiterConfigService, RequestRateLimiterService, ApplicationListener<ServersUpdatedEvent> {

    /**
     * Each thread starts with OTHER_REQUEST_OUT until it sets another type.
     */
    @VisibleForTesting
    static final ThreadLocal<RequestRateLimiterType> RRL_TYPE_THREAD_LOCAL =
            ThreadLocal.withInitial(() -> OTHER_REQUEST_OUT);

    private final ArtifactoryServersCommonService serversService;
    /**
     * Holds the last known running servers. Being atomic lets the event handler swap in the new
     * list and read the old one in a single step.
     */
    private final AtomicReference<List<ArtifactoryServer>> servers = new AtomicReference<>(Collections.emptyList());
    /**
     * Volatile, so readers of acquirePermit and getMetrics see a fully built map once recalculate
     * replaces it. It stays null while the feature is disabled.
     */
    private volatile ConcurrentHashMap<RequestRateLimiterType, InternalRequestRateLimiter> rateLimiters;

    private final RateLimiterConfigManager configManager;

    @Autowired
    public RequestRateLimiterServiceImpl(AddonsManager addonsManager,
                                         ArtifactoryServersCommonService serversService,
                                         ConfigsService configsService) {
        this.serversService = serversService;
        // The default config is read from ConstantValues only once, here. setRateLimiter needs
        // configManager, so it must run after this line.
        this.configManager = new RateLimiterConfigManager(configsService, addonsManager, getRlDefaultConfig());
        setRateLimiter();
    }

    @Override
    public void acquirePermit(RequestRateLimiterType rlType) throws RateLimiterException {
        if (isFeatureDisabled()) {
            return;
        }
        // The map holds an entry for every enum value, so the lookup finds a limiter for any
        // non-null type. Types that are not rate limited get a disabled limiter.
        rateLimiters.get(rlType).acquirePermit();
    }

    @Override
    public Map<RequestRateLimiterType, Map<String, Long>> getMetrics() {
        // OTHER_REQUEST_OUT always holds a disabled limiter, so it is left out of the metrics.
        return rateLimiters.entrySet().stream()
                .filter(rlType -> !rlType.getKey().equals(RequestRateLimiterType.OTHER_REQUEST_OUT))
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getMetrics()));
    }

    private void setRateLimiter() {
        if (isFeatureDisabled()) {
            log.info("OutboundRequest rate limiter is disabled");
            return;
        }
        log.info("OutboundRequest rate limiter is enabled");
        // The server list is stored before recalculate because per-server permits are derived from
        // it.
        servers.set(getRunningServers(serversService.getAllArtifactoryServers()));
        recalculate();
    }

    @Override
    public boolean isFeatureDisabled() {
        return !ConstantValues.rrlEnabled.getBoolean();
    }

    /**
     * Synchronized so that config changes and server events cannot rebuild at the same time. The
     * new map is assigned only after it is fully built.
     */
    public synchronized void recalculate() {
        if (isFeatureDisabled()) {
            return;
        }
        log.info("Recalculating OutboundRequest rate limiter");
        rateLimiters = createRateLimitersFromConf();
        log.debug("Rate limiters: {}", rateLimiters);
    }

    @Nonnull
    public RateLimiterConfig getConfig() {
        assertFeatureEnabled();
        return configManager.getConfig();
    }

    private void assertFeatureEnabled() {
        if (isFeatureDisabled()) {
            throw new ConfigurationException("OutboundRequest rate limiter is disabled");
        }
    }

    public void updateConfig(@Nonnull RateLimiterConfig rlConfig) {
        assertFeatureEnabled();
        configManager.updateConfig(rlConfig);
        // This instance rebuilds its limiters at once; the manager has already propagated a
        // recalculation through the HA addon.
        recalculate();
    }

    public void deleteConfig() {
        assertFeatureEnabled();
        configManager.deleteConfig();
        recalculate();
    }


    @Nonnull
    private ConcurrentHashMap<RequestRateLimiterType, InternalRequestRateLimiter> createRateLimitersFromConf() {
        RateLimiterConfig rlConfig = configManager.getConfig();
        Map<RequestRateLimiterType, InternalRequestRateLimiter> rateLimitersMap = Arrays.stream(RequestRateLimiterType.values())
                .collect(Collectors.toMap(Function.identity(), rlType -> rateLimiterBuilder(rlType, rlConfig)));
        // Each enum value maps to exactly one limiter. If any required settings are missing, the
        // build throws and the old map stays in place.
        return new ConcurrentHashMap<>(new EnumMap<>(rateLimitersMap));
    }

    @Nonnull
    private InternalRequestRateLimiter rateLimiterBuilder(@Nonnull RequestRateLimiterType rlType, @Nonnull RateLimiterConfig rlConfig) {
        // Only the Docker Hub, GCR and Quay remote types get a dropping limiter built from their
        // settings. Every other type is disabled.
        if (List.of(DOCKERHUB_REQUEST_REMOTE_REPO, GCR_REQUEST_REMOTE_REPO, QUAY_REQUEST_REMOTE_REPO).contains(rlType)) {
            RateLimiterSettings rlSettings = getRlSettings(rlType, rlConfig);
            return GenericDropRateLimiter.create(rlType,
                    getPermitsPerServer(rlType, rlSettings.permitsPerTimeFrame()), rlSettings.timeFrameMillis());

        }
        return DisabledRequestRateLimiter.create();
    }

    @Override
    public void onApplicationEvent(ServersUpdatedEvent event) {
        if (isFeatureDisabled()) {
            return;
        }
        List<ArtifactoryServer> updatedServers = getRunningServers(event.getUpdatedServers());
        List<ArtifactoryServer> oldServers = servers.getAndSet(updatedServers);
        // Only a change in count triggers a rebuild. If one server is replaced by another and the
        // count stays the same, the limiters are kept.
        if (oldServers.size() != updatedServers.size()) {
            log.debug("Running servers count has changed from {} to {}", oldServers.size(), updatedServers.size());
            recalculate();
        }
    }

    private int getPermitsPerServer(RequestRateLimiterType rlType, int permits) {
        // The permits are divided among the running servers, with a floor of one permit for
        // positive totals. For example, 100 permits across 3 servers gives 33 each. With 0 servers
        // the divisor becomes 1, so 100 stays 100. With 1 permit across 4 servers, the result is
        // max(1, 0) = 1. With 0 permits, the result is max(0, 0) = 0.
        int permitsPerServer = Math.max(Math.min(1, permits),
                permits / Math.max(1, getRunningServers(servers.get()).size()));
        log.debug("{} rate limiter: Permits per server: {}", rlType, permitsPerServer);
        return permitsPerServer;
    }

    @Nonnull
    private List<ArtifactoryServer> getRunningServers(List<ArtifactoryServer> servers) {
        // A server counts only if it is both running and has a heartbeat.
        return servers.stream()
                .filter(isRunning.and(hasHeartbeat))
                .toList();
    }

    @Nonnull
    private static RateLimiterConfig getRlDefaultConfig() {
        // Every configurable type gets the same permits and time frame. OTHER_REQUEST_OUT is
        // excluded, which matches the types the config manager requires.
        int permitsPerTimeFrame = ConstantValues.rrlPermitsPerTimeFrame.getInt();
        int timeFrameMillis = ConstantValues.rrlTimeFrameMillis.getInt();
        return new RateLimiterConfig(Arrays.stream(RequestRateLimiterType.values())
                .filter(type -> !type.equals(OTHER_REQUEST_OUT))
                .map(type ->
                        new RateLimiterSettings(type, permitsPerTimeFrame, timeFrameMillis))
                .collect(Collectors.toSet()));
    }

}
