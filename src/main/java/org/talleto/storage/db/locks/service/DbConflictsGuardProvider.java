/*
 * Caches one database conflicts guard per lock category, all owned by this server's id, and
 * creates each on first request.
 */
package org.talleto.storage.db.locks.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jfrog.common.concurrency.ConflictsGuard;
import org.springframework.stereotype.Component;
import org.talleto.common.guard.ConflictsGuardProvider;
import org.talleto.common.home.ArtifactoryHome;

/**
 * Hands out the database guard of a lock category, owned by this server: the guard behind
 * {@code HaCommonAddon.getConflictsGuard}.
 */
@Component
public class DbConflictsGuardProvider implements ConflictsGuardProvider<String> {

    private final MarkerDbLocksService dbLocksService;
    /**
     * Read once when the bean is built; every guard handed out uses it as owner.
     */
    private final String serverId = ArtifactoryHome.get().getServerId();
    private final Map<String, DBConflictsGuard> guards = new ConcurrentHashMap<>();

    public DbConflictsGuardProvider(MarkerDbLocksService dbLocksService) {
        this.dbLocksService = dbLocksService;
    }

    @Override
    public ConflictsGuard<String> getConflictsGuard(String category) {
        // computeIfAbsent makes concurrent first calls for a category share one guard instance.
        return guards.computeIfAbsent(category, name -> new DBConflictsGuard(dbLocksService, name, serverId));
    }
}
