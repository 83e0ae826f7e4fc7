/*
 * Chooses the limiter implementation for a query type. SYSTEM queries get the no-op limiter; other
 * types get either the simulation limiter or the blocking limiter, depending on a runtime flag.
 * Both enabled variants are built from the settings entry matching the type, with the count
 * permits and the time quota divided among the given servers, while the time-frame is passed
 * through unchanged.
 */
package org.talleto.throttling.qrl.type;

import jakarta.annotation.Nonnull;

import java.util.List;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.config.ConfigurationException;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.throtlling.common.model.RateLimiterConfig;
import org.talleto.throtlling.common.model.RateLimiterSettings;
import org.talleto.throtlling.qrl.enums.QueryRateLimiterType;

@UtilityClass
@Slf4j
public final class QueryRateLimiterFactory {

    @Nonnull
    public static ArtifactoryQueryRateLimiter create(@Nonnull QueryRateLimiterType qrlType,
                                                     @Nonnull RateLimiterConfig qrlConfig,
                                                     @Nonnull List<ArtifactoryServer> servers) {
        if (qrlType == QueryRateLimiterType.SYSTEM) {
            return new DisabledQueryRateLimiter();
        }

        // The first settings entry for the type wins, and a missing entry fails creation with
        // ConfigurationException instead of falling back to a default.
        RateLimiterSettings qrlSettings = qrlConfig.rlSettings().stream()
                .filter(e -> e.getRlType() == qrlType)
                .findFirst()
                .orElseThrow(() -> new ConfigurationException("Could not find settings for type: " + qrlType));

        if (ConstantValues.qrlSimulationModeEnabled.getBoolean()) {
            return new SimulationQueryRateLimiter(
                    qrlType,
                    getPermitsPerServer(qrlType, qrlSettings.getPermitsPerTimeFrame(), servers),
                    qrlSettings.getTimeFrameMillis(),
                    getPermitsPerServer(qrlType, qrlSettings.getTimeQuota(), servers));
        }

        return new EnabledQueryRateLimiter(
                qrlType,
                getPermitsPerServer(qrlType, qrlSettings.getPermitsPerTimeFrame(), servers),
                qrlSettings.getTimeFrameMillis(),
                getPermitsPerServer(qrlType, qrlSettings.getTimeQuota(), servers));
    }

    private static int getPermitsPerServer(@Nonnull QueryRateLimiterType qrlType, int permits,
                                           @Nonnull List<ArtifactoryServer> servers) {
        // Splits the cluster-wide budget evenly across servers, truncating: 100 over 3 servers
        // gives 33 each, and never less than one. An empty list counts as one server.
        int permitsPerServer = Math.max(Math.min(1, permits), permits / Math.max(1, servers.size()));
        log.debug("{} query rate limiter: Permits per server: {}", qrlType, permitsPerServer);
        return permitsPerServer;
    }
}
