/*
 * Limits outbound requests per destination domain suffix while the generic rate limiter flag is
 * on. A map from suffix to limiter is rebuilt from the stored or default config when the config
 * changes or when the count of running servers with a heartbeat changes. Each limiter gets the
 * configured permits divided across those servers. acquirePermit matches a request's domain
 * against the suffixes and, unless the request is an uncounted HEAD request, takes a permit from
 * the matching limiter. Config storage is delegated to RequestRateLimiterConfigManager, which the
 * constructor builds with a default set of seven domain settings.
 */
package org.talleto.throttling.generic.rrl.service;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.config.ConfigurationException;
import org.talleto.download.RateLimiterException;
import org.talleto.lifecycle.storage.db.servers.event.ServersUpdatedEvent;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.throtlling.generic.rrl.model.IRateLimiterConfig;
import org.talleto.throtlling.generic.rrl.model.RequestRateLimitConfig;
import org.talleto.throtlling.generic.rrl.model.RequestRateLimiterSettings;
import org.talleto.throtlling.generic.rrl.service.IRequestRateLimiterService;
import org.talleto.throttling.common.Utils;
import org.talleto.throttling.rrl.strategy.GenericRequestRateLimiter;
import org.talleto.throttling.rrl.strategy.InternalRequestRateLimiter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

import static org.talleto.common.ConstantValues.rrlDockerPermitsDefaultConfig;
import static org.talleto.common.ConstantValues.rrlDockerTimeFrameDefaultConfig;
import static org.talleto.common.ConstantValues.rrlGenericEnabled;
import static org.talleto.storage.db.servers.service.ArtifactoryServersCommonService.hasHeartbeat;
import static org.talleto.storage.db.servers.service.ArtifactoryServersCommonService.isRunning;

@Slf4j
@Service
public class RequestRateLimiterServiceV2Impl implements IRequestRateLimiterService, ApplicationListener<ServersUpdatedEvent> {
    private final ArtifactoryServersCommonService serversService;
    /**
     * Holds the running servers last seen, either from startup or from the latest
     * ServersUpdatedEvent. Only the size of this list feeds the permit split. It starts empty and
     * stays empty if the flag is off at construction.
     */
    private final AtomicReference<List<ArtifactoryServer>> servers = new AtomicReference<>(Collections.emptyList());
    /**
     * recalculate replaces the whole map instead of editing it in place, and volatile lets
     * acquirePermit and getMetrics see the newest map.
     */
    private volatile ConcurrentHashMap<String, InternalRequestRateLimiter> rateLimiters;

    private final RequestRateLimiterConfigManager configManager;

    @Autowired
    public RequestRateLimiterServiceV2Impl(AddonsManager addonsManager, ArtifactoryServersCommonService serversService, ConfigsService configsService) {
        this.serversService = serversService;
        // The default config is built once here and kept by the manager for use whenever nothing
        // is stored.
        this.configManager = new RequestRateLimiterConfigManager(configsService, addonsManager, getRlDefaultConfig());
        // The flag is checked here at construction. If it is off, no servers are loaded and no
        // limiters are built until a later recalculate.
        setRateLimiter();
    }

    private void setRateLimiter() {
        if (isFeatureDisabled()) {
            log.info("OutboundRequest rate limiter is disabled");
            return;
        }
        log.info("OutboundRequest rate limiter is enabled");
        // This is stored before recalculate because createRateLimitersFromConf reads the server
        // count from this field.
        servers.set(getRunningServers(serversService.getAllArtifactoryServers()));
        recalculate();
    }

    @Nonnull
    private List<ArtifactoryServer> getRunningServers(List<ArtifactoryServer> servers) {
        // A server counts only if it is both running and has a heartbeat. The same filter is
        // applied again when limiters are built.
        return servers.stream().filter(isRunning.and(hasHeartbeat)).toList();
    }

    @Nonnull
    private static IRateLimiterConfig getRlDefaultConfig() {
        // DockerHub takes its permits and time frame from configurable values, while the other six
        // settings share the monitoring constants from Utils.
        RequestRateLimiterSettings dockerHubSettings = new RequestRateLimiterSettings("DockerHub", ".docker.io",
                rrlDockerPermitsDefaultConfig.getInt(), rrlDockerTimeFrameDefaultConfig.getInt(), true);

        RequestRateLimiterSettings apacheMavenSettings = new RequestRateLimiterSettings("ApacheMaven",
                "repository.apache.org", Utils.MONITORING_UNLIMITED_PERMITS, Utils.MONITORING_TIMEFRAME_MILLIS, true);

        RequestRateLimiterSettings apacheDownloadsSettings = new RequestRateLimiterSettings("ApacheDownloads",
                "downloads.apache.org", Utils.MONITORING_UNLIMITED_PERMITS, Utils.MONITORING_TIMEFRAME_MILLIS, true);

        RequestRateLimiterSettings dhiSettings = new RequestRateLimiterSettings("DHI",
                "dhi.io", Utils.MONITORING_UNLIMITED_PERMITS, Utils.MONITORING_TIMEFRAME_MILLIS, true);

        RequestRateLimiterSettings npmSettings = new RequestRateLimiterSettings("npm", "registry.npmjs.com",
                Utils.MONITORING_UNLIMITED_PERMITS, Utils.MONITORING_TIMEFRAME_MILLIS, true);

        RequestRateLimiterSettings golangSettings = new RequestRateLimiterSettings("Golang", "proxy.golang.org",
                Utils.MONITORING_UNLIMITED_PERMITS, Utils.MONITORING_TIMEFRAME_MILLIS, true);

        RequestRateLimiterSettings huggingFaceSettings = new RequestRateLimiterSettings("HuggingFace", "huggingface.co",
                Utils.MONITORING_UNLIMITED_PERMITS, Utils.MONITORING_TIMEFRAME_MILLIS, true);

        // Set.of throws on duplicate elements, so these seven settings must stay distinct under
        // their equals.
        return new RequestRateLimitConfig(Set.of(dockerHubSettings, apacheMavenSettings, apacheDownloadsSettings, dhiSettings,
                npmSettings, golangSettings, huggingFaceSettings));
    }

    @Override
    public boolean isFeatureDisabled() {
        return !rrlGenericEnabled.getBoolean();
    }

    public IRateLimiterConfig getConfig() {
        assertFeatureEnabled();
        return configManager.getConfig();
    }

    public void updateConfig(@Nonnull IRateLimiterConfig rlConfig) {
        assertFeatureEnabled();
        configManager.updateConfig(rlConfig);
        // By this point the manager has already stored and propagated the config, so this call
        // rebuilds this instance's own map from it.
        recalculate();
    }

    public void deleteConfig() {
        assertFeatureEnabled();
        configManager.deleteConfig();
        // The rebuild after deletion uses the default config.
        recalculate();
    }

    /**
     * Synchronized so that rebuilds from config changes and from server events do not interleave.
     * The new map is fully built before it is published.
     */
    public synchronized void recalculate() {
        if (isFeatureDisabled()) {
            return;
        }
        log.info("Recalculating OutboundRequest rate limiter");
        rateLimiters = createRateLimitersFromConf();
        log.debug("Rate limiters: {}", rateLimiters);
    }

    @Override
    public void acquirePermit(String domain, boolean isHeadRequest) throws RateLimiterException {
        if (isFeatureDisabled()) {
            return;
        }
        // A domain matches a suffix if it ends with it, with or without one trailing slash; for
        // example, "hub.docker.io/" matches ".docker.io". If several suffixes match, the first one
        // in the map's iteration order is used.
        String domainSuffix = rateLimiters.keySet().stream().filter(
                        rateLimiterSuffixDomain -> domain.endsWith(rateLimiterSuffixDomain) || domain.endsWith(rateLimiterSuffixDomain + "/"))
                .findFirst().orElse(null);

        if (domainSuffix == null) {
            // Domain does not have a limiter
            return;
        }

        InternalRequestRateLimiter rateLimiter = rateLimiters.get(domainSuffix);
        // A HEAD request skips the limiter only when that limiter does not count HEAD requests.
        // Every other request takes a permit.
        if (!rateLimiter.shouldCountHeadRequest() && isHeadRequest) {
            return;
        }

        // The method has no handling of its own, so a RateLimiterException from this call goes
        // straight to the caller.
        rateLimiter.acquirePermit();
    }

    @Override
    public Map<String, Map<String, Long>> getMetrics() {
        // Builds a fresh map keyed by domain suffix, where each value is that limiter's own
        // metrics, taken from whichever map is current.
        return rateLimiters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getMetrics()));
    }

    private void assertFeatureEnabled() {
        if (isFeatureDisabled()) {
            throw new ConfigurationException("OutboundRequest rate limiter is disabled");
        }
    }

    @Nonnull
    private ConcurrentHashMap<String, InternalRequestRateLimiter> createRateLimitersFromConf() {
        // Storage is read on every rebuild, so the limiters reflect the config as stored at this
        // moment.
        IRateLimiterConfig rrlConfig = configManager.getConfig();
        // The servers are filtered again here, and an empty list is split as if it were one
        // server.
        List<ArtifactoryServer> runningServers = getRunningServers(servers.get());
        // Of two settings with the same domain suffix, the first one met is kept.
        Map<String, InternalRequestRateLimiter> rateLimitersMap = rrlConfig.rlSettings().stream()
                .collect(Collectors.toMap(RequestRateLimiterSettings::getDomainSuffix, settings -> rateLimiterBuilder(settings, runningServers.size()), (first, second) -> first));
        return new ConcurrentHashMap<>(rateLimitersMap);
    }

    @Nonnull
    private InternalRequestRateLimiter rateLimiterBuilder(@Nonnull RequestRateLimiterSettings settings, int numRunningServers) {
        // Only the permits are divided per server. The name, suffix, time frame and HEAD flag pass
        // through unchanged.
        int permitsPerServer = getPermitsPerServer(settings.getPermitsPerTimeFrame(), numRunningServers);
        return GenericRequestRateLimiter.create(settings.getName(),
                settings.getDomainSuffix(),
                permitsPerServer,
                settings.getTimeFrameMillis(),
                settings.isIncludeHead());
    }

    private int getPermitsPerServer(int totalPermits, int numRunningServers) {
        // Integer.MAX_VALUE is the only int that passes this test, and it is returned without
        // being split by server count. Below that value, a total of 0 gives 0, because the floor
        // Math.min(1, 0) is 0.
        if (totalPermits >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        // The division rounds down, and zero servers are treated as one. For example, 100 permits
        // over 3 servers gives 33 each, 99 in total. 2 permits over 3 servers gives 1 each.
        int permitsPerServer = Math.max(Math.min(1, totalPermits), totalPermits / Math.max(1, numRunningServers));
        log.debug("Calculating permits per server: {} total permits / {} servers = {} permits per server", totalPermits, numRunningServers, permitsPerServer);
        return permitsPerServer;
    }

    @Override
    public void onApplicationEvent(ServersUpdatedEvent event) {
        if (isFeatureDisabled()) {
            return;
        }
        List<ArtifactoryServer> updatedServers = getRunningServers(event.getUpdatedServers());
        // getAndSet swaps in the new list atomically and returns the previous one, which is used
        // for the size comparison.
        List<ArtifactoryServer> oldServers = servers.getAndSet(updatedServers);

        // Only a change in count triggers a rebuild, since the permit split depends on nothing
        // else about the servers. A swap to a list of the same size just updates the stored list.
        if (oldServers.size() != updatedServers.size()) {
            log.debug("Running servers count has changed from {} to {}", oldServers.size(), updatedServers.size());
            recalculate();
        }
    }
}
