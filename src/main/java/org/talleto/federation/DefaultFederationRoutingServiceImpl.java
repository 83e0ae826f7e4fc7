/*
 * Implements FederationRoutingService as a Spring bean that routes nothing. Config sync,
 * validation, config sync by key and member removal return without effect. The receiver-mode
 * checks answer false, and triggerFullSync returns a response built from an empty string. Unlike
 * most other federation defaults here, none of its methods throws, so callers need no exception
 * handling around it.
 */
package org.talleto.federation;

import jakarta.annotation.Nullable;

import org.talleto.model.FederatedRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.ActionStatus;
import org.talleto.repo.FullSyncRtfsResponse;
import org.springframework.stereotype.Service;

@Service
public class DefaultFederationRoutingServiceImpl implements FederationRoutingService {

    /**
     * Both configs may be null; neither is dereferenced, so any ActionStatus with any pair of
     * configs is accepted.
     */
    @Override
    public void syncFederatedRepoConfigToMembers(ActionStatus status, @Nullable FederatedRepoConfig newRepoConfig,
                                                 @Nullable FederatedRepoConfig oldRepoConfig) {
        // Purposely do nothing.
    }

    @Override
    public void syncRemoteRepoConfigToMembers(ActionStatus status,
                                              RemoteRepoConfig newRemoteRepoConfig,
                                              @Nullable RemoteRepoConfig oldRemoteRepoConfig) {
        // Purposely do nothing.
    }

    @Override
    public void syncVirtualRepoConfigToMembers(ActionStatus status, @Nullable VirtualRepoConfig newVirtualRepoConfig,
                                               @Nullable VirtualRepoConfig oldVirtualRepoConfig) {
        // Purposely do nothing.
    }

    /**
     * Accepts every config, so validation never rejects a member setup.
     */
    @Override
    public void validateMembersConfig(RepoConfig config) {
        // Purposely do nothing.
    }

    @Override
    public void removeRepoFromFederationMembers(RepoConfig repoConfig) {
        // Purposely do nothing.
    }

    /**
     * The local member is never in receiver mode, whether asked by key or by config.
     */
    @Override
    public boolean isLocalMemberInReceiverMode(String repoKey) {
        return false;
    }

    @Override
    public boolean isLocalMemberInReceiverMode(FederatedRepoConfig federatedRepoConfig) {
        return false;
    }

    @Override
    public void configSync(String repoKey) {
        // Purposely do nothing.
    }

    @Override
    public void removeRepoFromRemoteMembers(FederatedRepoConfig federatedRepoConfig) {
        // Purposely do nothing.
    }

    /**
     * Ignores all four arguments, isDryRun included, and returns a new response on each call.
     */
    @Override
    public FullSyncRtfsResponse triggerFullSync(String treeRepoKey, String treeMirrorUrl, boolean forceRun, boolean isDryRun) {
        return new FullSyncRtfsResponse("");
    }
}
