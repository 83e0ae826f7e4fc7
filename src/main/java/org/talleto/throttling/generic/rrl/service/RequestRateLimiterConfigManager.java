/*
 * Reads, validates, stores and deletes the request rate limiter config kept under a single config
 * key. When nothing is stored, it falls back to a default config given at construction. Reads and
 * writes run inside withQueryRateLimiter with the SYSTEM type, while deletion calls the configs
 * service directly. Updates are validated in full before the write. After an update or delete, the
 * HA common addon is asked to propagate a recalculation.
 */
package org.talleto.throttling.generic.rrl.service;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.config.ConfigurationException;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.throtlling.generic.rrl.model.IRateLimiterConfig;
import org.talleto.throtlling.generic.rrl.model.RequestRateLimitConfig;
import org.talleto.throtlling.generic.rrl.model.RequestRateLimiterSettings;
import org.talleto.throttling.common.Utils;

import static org.talleto.storage.fs.service.ConfigsServiceKey.ARTIFACTORY_REQUEST_RATE_LIMITER_V2;
import static org.talleto.throtlling.qrl.enums.QueryRateLimiterType.SYSTEM;
import static org.talleto.throttling.qrl.service.QueryRateLimiterServiceImpl.withQueryRateLimiter;

@Slf4j
public class RequestRateLimiterConfigManager {
    /**
     * Returned by getConfig whenever storage yields null for the key; it is never written back to
     * storage by this class.
     */
    private final IRateLimiterConfig rateLimitersDefaultConfig;

    private final ConfigsService configsService;

    private final AddonsManager addonsManager;

    protected RequestRateLimiterConfigManager(ConfigsService configsService, AddonsManager addonsManager, IRateLimiterConfig defaultConfig) {
        this.configsService = configsService;
        this.addonsManager = addonsManager;
        this.rateLimitersDefaultConfig = defaultConfig;
    }

    /**
     * Never returns null, because a null read from storage is replaced by the default config. Each
     * call reads storage again, since nothing is cached here.
     */
    @Nonnull
    public IRateLimiterConfig getConfig() {
        return Optional.ofNullable(getConfigFromDB())
                .orElse(rateLimitersDefaultConfig);
    }

    /**
     * Yields null when no config is stored under the key, which getConfig relies on to choose the
     * default.
     */
    @Nullable
    private IRateLimiterConfig getConfigFromDB() {
        IRateLimiterConfig rlConfig = withQueryRateLimiter(SYSTEM, () -> configsService.getConfig(ARTIFACTORY_REQUEST_RATE_LIMITER_V2, RequestRateLimitConfig.class));
        log.debug("Getting config from DB: {}", rlConfig);
        return rlConfig;
    }

    /**
     * Propagation runs only after the write returns, so a validation error or an exception from
     * the write skips it.
     */
    public void updateConfig(@Nonnull IRateLimiterConfig rlConfig) {
        updateConfigToDB(rlConfig);
        propagateRecalculation();
    }

    private void updateConfigToDB(@Nonnull IRateLimiterConfig rlConfig) {
        // This check comes first, so the per-setting checks below never stream over an empty
        // collection.
        if (rlConfig.rlSettings().isEmpty()) {
            throw new ConfigurationException("Settings can not be empty");
        }
        // Validation is all or nothing: the first bad setting throws and nothing is written. Blank
        // suffixes are checked before permit values.
        handleIllegalDomainSuffix(rlConfig);
        handleIllegalPermits(rlConfig);

        log.info("Updating config to DB: {}", rlConfig);
        withQueryRateLimiter(SYSTEM, () -> configsService.addOrUpdateConfig(ARTIFACTORY_REQUEST_RATE_LIMITER_V2, rlConfig, System.currentTimeMillis()));
    }

    private static void handleIllegalPermits(@Nonnull IRateLimiterConfig rlConfig) {
        RequestRateLimiterSettings illegalPermits = rlConfig.rlSettings().stream()
                .filter(settings -> {
                    // A setting is rejected when its computed permits per second is zero or
                    // negative. Only the first such setting in stream order is reported.
                    int permitsPerSecond = Utils.calculatePermitsPerSecond(settings.getPermitsPerTimeFrame(), settings.getTimeFrameMillis());
                    boolean isNonValidTimeFrame = 0 >= permitsPerSecond;
                    log.debug("{} requests rate limiter: Converting {}/{} to {} permits per second",
                            settings.getDomainSuffix(),
                            settings.getPermitsPerTimeFrame(),
                            settings.getTimeFrameMillis(),
                            permitsPerSecond);
                    return isNonValidTimeFrame;
                })
                .findFirst()
                .orElse(null);

        if (illegalPermits != null) {
            // The message carries the whole settings object in string form, whereas the
            // blank-suffix error gives only the setting's name.
            throw new ConfigurationException("Illegal permitsPerTimeFrame/timeFrameMillis values for: " + illegalPermits);
        }
    }

    private static void handleIllegalDomainSuffix(@Nonnull IRateLimiterConfig rlConfig) {
        RequestRateLimiterSettings illegalDomainSuffix = rlConfig.rlSettings().stream()
                .filter(settings -> settings.getDomainSuffix().isBlank())
                .findFirst()
                .orElse(null);

        if (illegalDomainSuffix != null) {
            throw new ConfigurationException("domainSuffix can not be empty for: " + illegalDomainSuffix.getName());
        }
    }

    /**
     * Once the stored config is removed, getConfig returns the default config.
     */
    public void deleteConfig() {
        deleteConfigFromDB();
        propagateRecalculation();
    }

    private void deleteConfigFromDB() {
        log.info("Deleting config from DB");
        // Unlike reads and writes, this call is not wrapped in withQueryRateLimiter, and it
        // removes the entry by the key's name.
        configsService.deleteConfig(ARTIFACTORY_REQUEST_RATE_LIMITER_V2.getKeyName());
    }

    private void propagateRecalculation() {
        log.info("Propagating rate limiter recalculation");
        // The addon is looked up on every call instead of being held in a field.
        HaCommonAddon haCommonAddon = addonsManager.addonByType(HaCommonAddon.class);
        haCommonAddon.propagateRequestRateLimiterRecalculation();
    }
}
