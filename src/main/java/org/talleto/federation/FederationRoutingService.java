/*
 * Declares how repository configuration changes, removals, receiver-mode checks and full syncs
 * reach federation members. Each sync method takes an ActionStatus with a new and an old config of
 * one repository type.
 */
package org.talleto.federation;

import jakarta.annotation.Nullable;

import org.talleto.model.FederatedRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.ActionStatus;
import org.talleto.repo.FullSyncRtfsResponse;

/**
 * Sends repository configuration changes and full syncs to the federation members.
 */
public interface FederationRoutingService {

    /**
     * Both configs may be null, as their annotations allow.
     */
    void syncFederatedRepoConfigToMembers(ActionStatus status, @Nullable FederatedRepoConfig newRepoConfig, @Nullable FederatedRepoConfig oldRepoConfig);

    /**
     * Unlike the federated and virtual variants, only the old remote config is marked nullable
     * here; the new one is not.
     */
    void syncRemoteRepoConfigToMembers(ActionStatus status, RemoteRepoConfig newRemoteRepoConfig, @Nullable RemoteRepoConfig oldRemoteRepoConfig);

    void syncVirtualRepoConfigToMembers(ActionStatus status, @Nullable VirtualRepoConfig newVirtualRepoConfig, @Nullable VirtualRepoConfig oldVirtualRepoConfig);

    void validateMembersConfig(RepoConfig config);

    void removeRepoFromFederationMembers(RepoConfig repoConfig);

    boolean isLocalMemberInReceiverMode(String repoKey);

    /**
     * Same question as the overload above, asked with a config in hand instead of a repository
     * key.
     */
    boolean isLocalMemberInReceiverMode(FederatedRepoConfig federatedRepoConfig);

    void configSync(String repoKey);

    void removeRepoFromRemoteMembers(FederatedRepoConfig federatedRepoConfig);

    /**
     * The dry-run and force flags are passed through as given.
     */
    FullSyncRtfsResponse triggerFullSync(String treeRepoKey, String treeMirrorUrl, boolean forceRun, boolean isDryRun);
}
