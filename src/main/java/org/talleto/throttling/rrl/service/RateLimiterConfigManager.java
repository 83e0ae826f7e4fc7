/*
 * Reads, validates, stores and deletes the request rate limiter configuration held in the configs
 * service. When nothing is stored, it falls back to the default passed in at construction. Reads
 * and writes run through withQueryRateLimiter under the SYSTEM type. updateConfig validates the
 * whole config before writing, so rejected input leaves the stored config as it was. Each
 * successful update or delete then asks the HA common addon to propagate a recalculation.
 */
package org.talleto.throttling.rrl.service;

import static org.talleto.storage.fs.service.ConfigsServiceKey.ARTIFACTORY_REQUEST_RATE_LIMITER;
import static org.talleto.throtlling.qrl.enums.QueryRateLimiterType.SYSTEM;
import static org.talleto.throtlling.rrl.enums.RequestRateLimiterType.OTHER_REQUEST_OUT;
import static org.talleto.throttling.common.Utils.calculatePermitsPerSecond;
import static org.talleto.throttling.qrl.service.QueryRateLimiterServiceImpl.withQueryRateLimiter;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.config.ConfigurationException;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.throtlling.common.enums.IRateLimiterType;
import org.talleto.throtlling.common.model.RateLimiterConfig;
import org.talleto.throtlling.common.model.RateLimiterSettings;
import org.talleto.throtlling.rrl.enums.RequestRateLimiterType;

@Slf4j
public class RateLimiterConfigManager {

    private final RateLimiterConfig rateLimitersDefaultConfig;
    private final ConfigsService configsService;
    private final AddonsManager addonsManager;

    /**
     * The caller supplies the default config, and getConfig returns it whenever the store holds
     * nothing.
     */
    protected RateLimiterConfigManager(ConfigsService configsService,
                                    AddonsManager addonsManager,
                                    RateLimiterConfig defaultConfig) {
        this.configsService = configsService;
        this.addonsManager = addonsManager;
        this.rateLimitersDefaultConfig = defaultConfig;
    }

    @Nonnull
    public RateLimiterConfig getConfig() {
        // A null result from the store means no saved config exists, so the default is returned.
        // The result is therefore never null.
        return Optional.ofNullable(getConfigFromDB()).orElse(rateLimitersDefaultConfig);
    }

    @Nullable
    private RateLimiterConfig getConfigFromDB() {
        RateLimiterConfig rlConfig = withQueryRateLimiter(SYSTEM,
                () -> configsService.getConfig(ARTIFACTORY_REQUEST_RATE_LIMITER, RateLimiterConfig.class));

        log.debug("Getting config from DB: {}", rlConfig);
        return rlConfig;
    }

    public void updateConfig(@Nonnull RateLimiterConfig rlConfig) {
        updateConfigToDB(rlConfig);
        propagateRecalculation();
    }

    private void updateConfigToDB(@Nonnull RateLimiterConfig rlConfig) {
        // Only the types are collected into a set. If one type is listed twice, the duplicate
        // collapses here and is not rejected by the checks below.
        Set<IRateLimiterType> rlSettings = rlConfig.rlSettings().stream()
                .map(RateLimiterSettings::rlType)
                .collect(Collectors.toSet());

        // Every RequestRateLimiterType except OTHER_REQUEST_OUT must have settings in a saved
        // config.
        Set<RequestRateLimiterType> configurableRateLimiters = Arrays.stream(RequestRateLimiterType.values())
                .filter(type -> !type.equals(OTHER_REQUEST_OUT))
                .collect(Collectors.toSet());

        // A config with any type that is not configurable is rejected. The message
        // lists the types left after removing the configurable ones.
        Set<IRateLimiterType> nonSupported = rlSettings.stream()
                .filter(type -> !configurableRateLimiters.contains(type))
                .collect(Collectors.toSet());
        if (!nonSupported.isEmpty()) {
            throw new ConfigurationException("Non supported types: " + nonSupported);
        }

        // After removal, only the configurable types that have no settings remain. For example, a
        // config holding only DOCKERHUB_REQUEST_REMOTE_REPO leaves every other configurable type,
        // and all of them are named in the message.
        configurableRateLimiters.removeAll(rlSettings);
        if (!configurableRateLimiters.isEmpty()) {
            throw new ConfigurationException("Could not find settings for types: " + configurableRateLimiters);
        }

        // A settings entry is illegal when its computed permits per second are zero or negative.
        // Only the first illegal entry found is reported, even if several are invalid.
        RateLimiterSettings illegalSettings = rlConfig.rlSettings()
                .stream()
                .filter(settings -> 0 >= calculatePermitsPerSecond(settings.rlType(), settings.permitsPerTimeFrame(), settings.timeFrameMillis()))
                .findFirst()
                .orElse(null);
        if (illegalSettings != null) {
            throw new ConfigurationException("Illegal values for: " + illegalSettings.rlType());
        }

        log.debug("Updating config to DB: {}", rlConfig);
        // The current time is passed as the timestamp of the stored config.
        withQueryRateLimiter(SYSTEM,
                () -> configsService.addOrUpdateConfig(
                        ARTIFACTORY_REQUEST_RATE_LIMITER, rlConfig, System.currentTimeMillis()));
    }

    public void deleteConfig() {
        deleteConfigFromDB();
        propagateRecalculation();
    }

    private void deleteConfigFromDB() {
        log.debug("Deleting config from DB");
        // Deletion goes straight to the configs service by key name, without withQueryRateLimiter.
        configsService.deleteConfig(ARTIFACTORY_REQUEST_RATE_LIMITER.getKeyName());
    }

    private void propagateRecalculation() {
        log.info("Propagating rate limiter recalculation");
        // This runs only after the store call returns, so a failed write or delete propagates
        // nothing.
        addonsManager.addonByType(HaCommonAddon.class).propagateQueryRateLimiterRecalculation();
    }



    /**
     * Returns the first settings whose type is the same enum constant. It throws
     * ConfigurationException when the type is absent, which aborts whatever limiter build called
     * it.
     */
    static RateLimiterSettings getRlSettings(@NotNull RequestRateLimiterType rlType, @NotNull RateLimiterConfig rlConfig) {
        return rlConfig.rlSettings().stream()
                .filter(e -> e.rlType() == rlType)
                .findFirst()
                .orElseThrow(() -> new ConfigurationException("Could not find settings for type: " + rlType));
    }
}
