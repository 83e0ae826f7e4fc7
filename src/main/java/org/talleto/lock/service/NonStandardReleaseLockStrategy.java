/*
 * Releases locks of each NonStandardLockCategory using that category's own timings, repeating
 * every step for each injected ReleaseLocksDbLockService. Orphans are released per category,
 * keeping locks of servers found active within the category's grace time. Expired locks are
 * released only for categories marked expirable, using the category's lease time.
 * StandardReleaseLockStrategy excludes exactly these category names, so the two strategies split
 * the categories between them.
 */
package org.talleto.lock.service;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.talleto.concurrent.NonStandardLockCategory;
import org.talleto.lock.util.ReleaseLockStrategyUtils;
import org.talleto.storage.db.locks.service.ReleaseLocksDbLockService;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class NonStandardReleaseLockStrategy implements ReleaseLockStrategy {

    /**
     * Every injected ReleaseLocksDbLockService bean; each release call is repeated for all of
     * them.
     */
    private final Set<ReleaseLocksDbLockService> releaseLockServices;
    private final ArtifactoryServersCommonService serversCommonService;

    @Autowired
    public NonStandardReleaseLockStrategy(Set<ReleaseLocksDbLockService> releaseLockServices,
                                          ArtifactoryServersCommonService serversCommonService) {
        this.releaseLockServices = releaseLockServices;
        this.serversCommonService = serversCommonService;
    }

    @Override
    public void releaseOrphaned() {
        final NonStandardLockCategory[] nonStandardLockCategories = NonStandardLockCategory.values();
        for (NonStandardLockCategory nonStandardLockCategory : nonStandardLockCategories) {
            log.debug("Category OrphanLockGraceTimeMinutes {}, LockLeaseTimeMinutes {}", nonStandardLockCategory.getOrphanLockGraceTimeMinutes(), nonStandardLockCategory.getLockLeaseTimeMinutes());
            // Grace time is configured in minutes and converted to seconds for findActiveServers.
            // For example, 10 minutes becomes 600 seconds.
            long orphanLockGraceTimeSeconds = TimeUnit.MINUTES.toSeconds(nonStandardLockCategory.getOrphanLockGraceTimeMinutes());
            // The active-server set is rebuilt for every category because each can have a
            // different grace time. A server can therefore count as active for one category and
            // not for another.
            Set<String> activeServers = ReleaseLockStrategyUtils.findActiveServers(serversCommonService, orphanLockGraceTimeSeconds);
            for (ReleaseLocksDbLockService releaseLockService : releaseLockServices) {
                releaseLockService.releaseOrphanLocksByCategoryExcludingServers(activeServers, nonStandardLockCategory.getName());
            }
        }
    }

    @Override
    public void releaseExpired() {
        final NonStandardLockCategory[] nonStandardLockCategories = NonStandardLockCategory.values();
        for (NonStandardLockCategory nonStandardLockCategory : nonStandardLockCategories) {
            // Categories that are not expirable are skipped here, so this strategy never releases
            // their locks as expired.
            if (nonStandardLockCategory.isExpirable()) {
                for (ReleaseLocksDbLockService releaseLockService : releaseLockServices) {
                    releaseLockService.releaseExpiredLocksByCategory(nonStandardLockCategory.getName(), nonStandardLockCategory.getLockLeaseTimeMinutes());
                }
            }
        }
    }
}
