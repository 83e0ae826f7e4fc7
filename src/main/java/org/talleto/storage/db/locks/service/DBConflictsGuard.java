/*
 * Adapts the database locks service to the ConflictsGuard API by passing this guard's fixed
 * category and owner on every call. One instance therefore covers one lock category for one
 * server. The guard keeps no local state; every query reaches the table.
 */
package org.talleto.storage.db.locks.service;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jfrog.common.concurrency.ConflictGuard;
import org.jfrog.common.concurrency.ConflictsGuard;

/**
 * A conflicts guard whose locks are rows of the locks table: all in one category and owned by one server, so
 * another server is refused a key this one holds.
 */
public class DBConflictsGuard extends ConflictsGuard<String> {

    private final MarkerDbLocksService dbLocksService;
    private final String category;
    private final String owner;

    public DBConflictsGuard(MarkerDbLocksService dbLocksService, String category, String owner) {
        this.dbLocksService = dbLocksService;
        this.category = category;
        this.owner = owner;
    }

    @Override
    public ConflictGuard getLock(String key) {
        // A fresh handle per call, bound to the key; handles hold no state, so two handles for the
        // same key behave alike.
        return new ConflictGuard() {
            @Override
            public boolean tryToLock(long timeout, TimeUnit timeUnit) throws InterruptedException {
                return DBConflictsGuard.this.tryToLock(key, timeout, timeUnit);
            }

            @Override
            public void unlock() {
                DBConflictsGuard.this.unlock(key);
            }

            @Override
            public void forceUnlock() {
                DBConflictsGuard.this.forceUnlock(key);
            }

            @Override
            public boolean isLocked() {
                return DBConflictsGuard.this.isLocked(key);
            }
        };
    }

    @Override
    public boolean tryToLock(String key, long timeout, TimeUnit timeUnit) throws InterruptedException {
        return dbLocksService.tryToLock(category, key, owner, timeout, timeUnit);
    }

    @Override
    public void unlock(String key) {
        dbLocksService.unlock(category, key, owner);
    }

    @Override
    public void forceUnlock(String key) {
        // Deletes the row whichever owner holds it, unlike unlock.
        dbLocksService.forceUnlock(category, key);
    }

    @Override
    public boolean isLocked(String key) {
        return dbLocksService.isLocked(category, key);
    }

    @Override
    public int size() {
        // Runs the keys query and counts its result, so each call reads the table.
        return keySet().size();
    }

    @Override
    public Set<String> keySet() {
        // Only the keys held by this guard's owner; locks of other servers in the category are not
        // included.
        return dbLocksService.lockedKeys(category, owner);
    }
}
