/*
 * A database-backed conflict guard fixed to the cluster-singleton lock category and this server's
 * id, with an extra lookup by lock prefix.
 */
package org.talleto.schedule;

import org.talleto.api.context.ContextHelper;
import org.talleto.concurrent.NonStandardLockCategory;
import org.talleto.storage.db.locks.service.DBConflictsGuard;
import org.talleto.storage.db.locks.service.MarkerDbLocksService;

class QuartzConflictsGuard extends DBConflictsGuard {

    private final MarkerDbLocksService dbLockService;

    QuartzConflictsGuard(MarkerDbLocksService dbLockService) {
        super(dbLockService, NonStandardLockCategory.CLUSTER_SINGLETON.getName(),
                ContextHelper.get().getServerId());
        this.dbLockService = dbLockService;
    }

    /**
     * Tells whether any cluster-singleton lock whose key starts with lockPrefix is held, apart
     * from excluded; fuzzyExclusion goes to the lock service unchanged.
     */
    boolean isLockedByPrefixExcluding(String lockPrefix, String excluded, boolean fuzzyExclusion) {
        return dbLockService.isLockedByPrefixExcluding(NonStandardLockCategory.CLUSTER_SINGLETON.getName(),
                lockPrefix, excluded, fuzzyExclusion);
    }
}
