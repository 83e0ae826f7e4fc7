/*
 * Releases orphaned and expired locks for every lock category except the NonStandardLockCategory
 * names, calling each injected ReleaseLocksDbLockService in turn. Orphan release keeps locks of
 * servers found active within a grace time of three heartbeat-stale intervals. Expiry uses the
 * single global lockLeaseTime setting.
 */
package org.talleto.lock.service;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.talleto.common.ConstantValues;
import org.talleto.concurrent.NonStandardLockCategory;
import org.talleto.lock.util.ReleaseLockStrategyUtils;
import org.talleto.storage.db.locks.service.ReleaseLocksDbLockService;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StandardReleaseLockStrategy implements ReleaseLockStrategy {

    private final Set<ReleaseLocksDbLockService> releaseLockServices;
    private final ArtifactoryServersCommonService serversCommonService;

    @Autowired
    public StandardReleaseLockStrategy(Set<ReleaseLocksDbLockService> releaseLockServices,
                                       ArtifactoryServersCommonService serversCommonService) {
        this.releaseLockServices = releaseLockServices;
        this.serversCommonService = serversCommonService;
    }

    public static int getStdOrphanLockGraceTimeInSeconds() {
        // Example: a stale interval of 30 seconds gives a grace time of 90 seconds before a silent
        // server's locks count as orphaned.
        return ConstantValues.haHeartbeatStaleIntervalSecs.getInt() * 3;
    }


    @Override
    public void releaseOrphaned() {

        Set<String> activeServers = ReleaseLockStrategyUtils.findActiveServers(serversCommonService, getStdOrphanLockGraceTimeInSeconds());
        // The excluded names are rebuilt from the enum on each call, so a category added to
        // NonStandardLockCategory drops out of this strategy without other changes.
        Set<String> nonStandardCategories = Arrays.stream(NonStandardLockCategory.values())
                .map(NonStandardLockCategory::getName).collect(Collectors.toSet());
        for (ReleaseLocksDbLockService releaseLockService : releaseLockServices) {
            // Non-standard categories are handled by NonStandardReleaseLockStrategy
            releaseLockService.releaseOrphanLocksExcludingServersAndCategories(activeServers, nonStandardCategories);
        }
    }

    @Override
    public void releaseExpired() {
        Set<String> nonStandardCategories = Arrays.stream(NonStandardLockCategory.values())
                .map(NonStandardLockCategory::getName).collect(Collectors.toSet());
        for (ReleaseLocksDbLockService releaseLockService : releaseLockServices) {
            // One lease time from lockLeaseTime applies to all standard categories, unlike the
            // per-category lease times of the non-standard strategy.
            releaseLockService.releaseExpiredLocksExcludingCategories(nonStandardCategories, ConstantValues.lockLeaseTime.getLong());
        }
    }

}
