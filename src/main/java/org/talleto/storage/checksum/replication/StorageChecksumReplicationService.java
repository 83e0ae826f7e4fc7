/*
 * Reads and writes the storage checksum replication config through ConfigsService under one key.
 * getConfig reads straight through and may return null. getConfigWithCache serves a one-entry
 * cache that expires ten minutes after loading and substitutes an empty config (not allowed,
 * trustUntil 0) when none is stored. updateModel validates a model, turns daysToTrust into an
 * absolute deadline and stores a new config. It does not touch the cache, so cached reads may show
 * the previous config until the entry expires.
 */
package org.talleto.storage.checksum.replication;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.exception.http.BadRequestException;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.storage.fs.service.ConfigsServiceKey;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class StorageChecksumReplicationService {
    public static final int MAX_DAYS_TO_ALLOW = 30;
    /**
     * 86,400,000 milliseconds, which fits in an int.
     */
    private static final int MILLIS_IN_A_DAY = 1000 * 60 * 60 * 24;

    private final ConfigsService configsService;
    private final LoadingCache<String, StorageChecksumReplicationConfig> configCache = CacheBuilder.newBuilder()
            .initialCapacity(1).maximumSize(1).expireAfterWrite(10L, TimeUnit.MINUTES)
            .build(
                    new CacheLoader<String, StorageChecksumReplicationConfig>() {
                        @Override
                        public StorageChecksumReplicationConfig load(@Nonnull String source) {

                            StorageChecksumReplicationConfig config = getConfig();
                            if (config == null) {
                                config = new StorageChecksumReplicationConfig();
                            }
                            return config;
                        }
                    });

    @Nullable
    public StorageChecksumReplicationConfig getConfig() {
        return configsService.getConfig(ConfigsServiceKey.STORAGE_CHECKSUM_REPLICATION,
                StorageChecksumReplicationConfig.class);
    }

    @NonNull
    public StorageChecksumReplicationConfig getConfigWithCache() {
        // The key is a fixed constant that the loader ignores, so only one entry ever exists.
        return configCache.getUnchecked("key");
    }

    public StorageChecksumReplicationModel getModel() {
        StorageChecksumReplicationConfig config = getConfig();
        // Null when nothing is stored. daysToTrust stays unset because only the absolute deadline
        // is persisted.
        if (config != null) {
            StorageChecksumReplicationModel model = new StorageChecksumReplicationModel();
            model.setCheckBinaryExistenceAllowed(config.isAllowed());
            model.setTrustUntil(config.getTrustUntilMsg());
            return model;
        }
        return null;
    }

    public void updateModel(StorageChecksumReplicationModel model) {
        try {
            long now = System.currentTimeMillis();
            // A fresh config replaces the stored one. When daysToTrust is null, trustUntil stays
            // 0, so trust is off even if allowed is true.
            StorageChecksumReplicationConfig checksumReplicationConfig = new StorageChecksumReplicationConfig();
            Boolean allowed = model.getCheckBinaryExistenceAllowed();
            if (allowed == null) {
                throw new BadRequestException("checkBinaryExistenceAllowed must be provided");
            }
            Integer daysToTrust = model.getDaysToTrust();
            // allowed is known non-null here, so the unboxing is safe.
            if (!allowed && daysToTrust != null) {
                throw new BadRequestException("daysToTrust should not be used when checkBinaryExistenceAllowed is false");
            }
            // The accepted range is 0 to 30 inclusive. A daysToTrust of 0 sets trustUntil to now,
            // which canTrustClientChecksums already treats as expired.
            if (daysToTrust != null && (daysToTrust > MAX_DAYS_TO_ALLOW || daysToTrust < 0)) {
                throw new BadRequestException("daysToTrust must be between 0 to " + MAX_DAYS_TO_ALLOW);
            }
            checksumReplicationConfig.setAllowed(allowed);
            if (daysToTrust != null) {
                // Cast to long before multiplying, because 30 days is 2,592,000,000 ms, beyond int
                // range. For example, 7 days adds 604,800,000 ms to now.
                checksumReplicationConfig.setTrustUntil(now + (daysToTrust * (long) MILLIS_IN_A_DAY));
            }
            configsService.addOrUpdateConfig(ConfigsServiceKey.STORAGE_CHECKSUM_REPLICATION, checksumReplicationConfig, now);
        } catch(BadRequestException e){
            throw e;
        } catch (Exception e) {
            log.error("Failed updating {}", model, e);
            throw new RuntimeException("Error update configuration");
        }
    }
}
