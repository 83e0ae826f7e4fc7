/*
 * Spring configuration that builds the heavy query cache stack: a DAO over JDBC, a service on top
 * of it, and an advice installed into the supplied advisor. Tuning values are read from
 * ConstantValues once, at bean creation: bulk size, enable switch, expiry factor, minimum call
 * duration, blob size limit and lock period. Conflict guarding and id generation are passed as
 * suppliers. The HA addon and the internal DB service are therefore looked up only when the
 * service invokes them, not while the context is built.
 */
package org.talleto.hqc;

import jakarta.annotation.Nonnull;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.common.ConstantValues;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.spring.InternalContextHelper;
import org.talleto.storage.db.InternalDbService;
import org.jfrog.storage.JdbcHelper;
import org.jfrog.storage.hqc.HeavyQueryCacheAdvice;
import org.jfrog.storage.hqc.HeavyQueryCacheAdvisor;
import org.jfrog.storage.hqc.dao.HeavyQueryCacheDao;
import org.jfrog.storage.hqc.model.HeavyQueryCacheConfig;
import org.jfrog.storage.hqc.service.HeavyQueryCacheConflictsGuardProvider;
import org.jfrog.storage.hqc.service.HeavyQueryCacheService;
import org.jfrog.storage.hqc.service.HeavyQueryCacheServiceImpl;
import org.jfrog.storage.id.DbNextIdGetter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HeavyQueryCacheAppConfig {

    /**
     * Lazy: each call asks the HA addon for the conflicts guard named "hqc".
     */
    HeavyQueryCacheConflictsGuardProvider conflictsGuardProvider;

    public HeavyQueryCacheAppConfig(@Nonnull AddonsManager addonsManager) {
        conflictsGuardProvider = () -> addonsManager.addonByType(HaAddon.class).getConflictsGuard("hqc");
    }

    @Bean
    public HeavyQueryCacheDao heavyQueryCacheDao(JdbcHelper jdbcHelper, ArtifactoryDbProperties dbProperties) {
        HeavyQueryCacheDao heavyQueryCache = new HeavyQueryCacheDao(jdbcHelper, dbProperties.getDbType());
        // Read once here; later changes to the constant do not reach this DAO.
        heavyQueryCache.setDbOperationsBulkSize(ConstantValues.dbOperationsBulkSize.getLong());
        return heavyQueryCache;
    }

    @Bean
    public HeavyQueryCacheService heavyQueryCacheService(HeavyQueryCacheDao heavyQueryCacheDao) {
        // The id getter is fetched from the internal context on demand and cast, which requires
        // the InternalDbService bean to implement DbNextIdGetter.
        HeavyQueryCacheServiceImpl heavyQueryCacheService = new HeavyQueryCacheServiceImpl(
                heavyQueryCacheDao, conflictsGuardProvider,
                () -> (DbNextIdGetter) InternalContextHelper.get().beanForType(InternalDbService.class)
        );
        heavyQueryCacheService.setHqcEnabled(ConstantValues.hqcEnabled.getBoolean());
        return heavyQueryCacheService;
    }

    @Bean
    public HeavyQueryCacheAdvice heavyQueryCacheAdvice(HeavyQueryCacheService heavyQueryCacheService, HeavyQueryCacheAdvisor heavyQueryCacheAdvisor) {
        HeavyQueryCacheConfig heavyQueryCacheConfig = HeavyQueryCacheConfig.builder()
                .expiryFactor(ConstantValues.hqcExpiryFactor.getInt())
                .minCallableDurationMillis(ConstantValues.hqcMinCallableDurationMillis.getInt())
                .maxBlobSizeKb(ConstantValues.hqcMaxBlobSizeKb.getInt())
                .threadLockPeriod(ConstantValues.hqcRequestTimeoutSecs.getInt())
                .build();
        HeavyQueryCacheAdvice heavyQueryCacheAdvice = new HeavyQueryCacheAdvice(heavyQueryCacheService, heavyQueryCacheConfig);
        // Mutates the advisor bean so the advice takes effect through it, not only through the
        // returned bean.
        heavyQueryCacheAdvisor.setAdvice(heavyQueryCacheAdvice);
        return heavyQueryCacheAdvice;
    }
}
