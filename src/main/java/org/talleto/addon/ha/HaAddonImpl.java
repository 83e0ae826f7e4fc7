/*
 * Implements the cluster services for a server that is not part of a cluster. Cluster membership
 * and cluster authentication both answer false. Lock requests are passed by key to the injected
 * guard provider. Every propagation call either returns an empty list or only writes a debug log
 * line. The provider is the only state the class holds, so its methods can be called in any order.
 */
package org.talleto.addon.ha;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.HaAddon;
import org.talleto.common.guard.ConflictsGuardProvider;
import org.talleto.debug.DebugLevelConfig;
import org.talleto.debug.threads.SingleThreadDump;
import org.talleto.model.RepoConfigPropagationModel;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.jfrog.common.concurrency.ConflictsGuard;
import org.springframework.stereotype.Component;

/**
 * The cluster services of a server that runs alone: no other node takes part, so there is no peer to tell or
 * to ask; the locks are those of the database layer, which also exclude any other server on the database.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class HaAddonImpl implements HaAddon {

    /**
     * Injected through the Lombok-generated constructor; every guard that getConflictsGuard hands
     * out comes from this provider.
     */
    private final ConflictsGuardProvider<String> conflictsGuardProvider;

    @Override
    public boolean isHaEnabled() {
        return false;
    }

    @Override
    public boolean isHaAuthentication() {
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> ConflictsGuard<T> getConflictsGuard(String key) {
        // The cast is unchecked: the caller chooses T, and nothing at runtime compares it with the
        // type of the guard the provider returns.
        return (ConflictsGuard<T>) conflictsGuardProvider.getConflictsGuard(key);
    }

    @Override
    public <T> List<T> propagateGetRequest(List<ArtifactoryServer> servers, String uri, String operationName,
            Class<T> responseType) {
        log.debug("Not in a cluster: '{}' is sent to no peer", operationName);
        // An immutable empty list, so callers that collect peer responses get nothing; a caller
        // that tries to add to it gets an exception.
        return List.of();
    }

    @Override
    public List<SingleThreadDump> propagateThreadDumps() {
        return List.of();
    }

    @Override
    public void propagateInboundRequestGuardTriggersChange() {
        noPeer("inbound request guard triggers");
    }

    @Override
    public void propagateRepoConfigsChanges(RepoConfigPropagationModel propagationModel) {
        noPeer("repository configuration changes");
    }

    @Override
    public void propagateSystemConfigReload() {
        noPeer("system configuration reload");
    }

    @Override
    public void propagateAllowedRemoteUrlsSync() {
        noPeer("allowed remote URLs");
    }

    @Override
    public void propagateRemoteRepoOfflineTriggersChange() {
        noPeer("remote repository offline triggers");
    }

    @Override
    public void propagateDebugLevelChange(DebugLevelConfig debugLevelConfig) {
        noPeer("debug levels");
    }

    @Override
    public void propagateQueryRateLimiterRecalculation() {
        noPeer("query rate limiter recalculation");
    }

    @Override
    public void propagateRequestRateLimiterRecalculation() {
        noPeer("request rate limiter recalculation");
    }

    /**
     * Every void propagation method calls this, so each notice only produces a debug line naming
     * what would have been sent.
     */
    private void noPeer(String what) {
        log.debug("Not in a cluster: {} reach no peer", what);
    }

    @Override
    public boolean isDefault() {
        return true;
    }
}
