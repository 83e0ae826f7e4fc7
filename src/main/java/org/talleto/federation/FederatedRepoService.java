/*
 * Declares one service for federated repositories that is also a reloadable bean and a context
 * creation listener, so it takes part in the program's reload and start-up callbacks. It covers
 * member validation and pairing tokens, full-sync status, the federation service client with its
 * migration state and queue cursors, and member removal. Only two methods have defaults. One
 * reports that events are not sent to the federation service. The other refuses the
 * dangling-reference retry.
 */
package org.talleto.federation;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.talleto.descriptor.authentication.AuthenticationToken;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.FederatedRepoConfig;
import org.talleto.model.QueuePosition;
import org.talleto.queue.services.FederatedPersistentQueue;
import org.talleto.repo.ActionStatus;
import org.talleto.repo.ArtifactoryFederationServiceException;
import org.talleto.repo.FederationMigrationStatus;
import org.talleto.repo.FederationPriorityUpdateRtfsResponse;
import org.talleto.repo.RepoDetails;
import org.talleto.repo.RepoPriority;
import org.talleto.repo.UrlReposDetails;
import org.talleto.repo.federated.FederatedMember;
import org.talleto.spring.ContextCreationListener;
import org.talleto.spring.ReloadableBean;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorStatus;
import org.talleto.storage.fs.service.ConfigsServiceKey;
import org.jfrog.rtfs.dto.member.FederatedConfigInfo;
import org.jfrog.rtfs.dto.member.MemberQueueState;
import org.jfrog.rtfs.dto.member.MirrorMemberInfo;
import org.jfrog.rtfs.dto.migration.MigrationVerboseStatus;
import org.jfrog.rtfs.dto.tasks.TaskRequest;
import org.jfrog.rtfs.dto.tenant.snapshot.TenantMoveStatus;
import org.jfrog.rtfs.module.member.MemberRemovalResponse;

/**
 * Federated repositories: configuration sync with the members of each federation, the connection to
 * the federation service, its queues and status, and the pairing tokens of the members.
 */
public interface FederatedRepoService extends ReloadableBean, ContextCreationListener {

    void handlePropagateRepoEventWithRTFS(ActionStatus status, FederatedRepoConfig config);

    void resetStaleFullSyncOperations();

    /**
     * Takes a list of basic tokens rather than one, together with the remote base URL to ask.
     */
    List<FederationReposResponse> getReposFromRemote(List<String> basicToken, String baseUrl);

    List<FederationReposResponse> getBaseUrlAndReposFromRemote(List<String> basicToken, String baseUrl);

    List<RepoDetails> getRepos();

    UrlReposDetails getBaseUrlAndRepos();

    String getToken(String baseUrl, String repoKey);

    void validate(String base64Token, String baseUrl, long maxTimeMilliSeconds, String originalBaseUrl, String repoKey, boolean isImportReposMode, boolean isSystemReplicationToCall, String projectKey);

    void validateFederationLicenseInstalled();

    String getBaseUrl();

    void validateFederationPackageTypeSupported(RepoType repoType);

    void validateRemoteServer(String repoKey, String baseUrl, String basicAuth, String originalBaseUrl);

    void refreshMasterTokens();

    void addInconsistentRepoMember(String url, String userPassEncoded);

    /**
     * expiresAt is a boxed Long, so a caller can pass null.
     */
    void saveAuthenticationMasterToken(String serverBaseUrl, String serverId, String exchangeSubject, String repoKey, String exchangeUrl, String tokenId, String token, Long expiresAt);

    Collection<AuthenticationToken> getPairedAuthenticationTokens();

    /**
     * Looks up one base URL and answers with an Optional. The getter above it returns every paired
     * token as a collection.
     */
    Optional<AuthenticationToken> getPairedAuthenticationToken(String baseUrl);

    void deleteAuthenticationToken(String baseUrl);

    /**
     * The full-sync status methods share a Nonnull repository key, so get, put and invalidate all
     * act on one status for each repository.
     */
    FullSyncStatus getFullSyncStatus(@Nonnull String repoKey);

    void putFullSyncStatus(@Nonnull String repoKey, @Nonnull FullSyncStatus fullSyncStatus);

    void invalidateFullSyncStatus(@Nonnull String repoKey);

    boolean isProjectBuildInfoRepoFederated(String projectKey);

    void triggerRecovery(boolean isManualTrigger);

    List<FederatedConfigInfo> getFederatedRepoConfigInfo();

    FederatedConfigInfo getFederatedRepoConfigInfo(String repoKey);

    void replaceUrlOnFederationService(String oldBaseUrl, String newBaseUrl);

    /**
     * Returns a boxed Long, so null is a possible answer. The next method instead returns a
     * primitive long.
     */
    Long remainingEventsInQueue(QueuePosition queuePosition);

    long lastIdInTheSystem();

    void initFederationClient(boolean shouldSetAlternateUrl, boolean shouldEnableFederationStatusAfterSync);

    /**
     * This is the only method here that declares the checked
     * ArtifactoryFederationServiceException. Callers must handle it or pass it on.
     */
    void reconnectFederationClient(boolean validateLicenseAndStartRtfs) throws ArtifactoryFederationServiceException;

    boolean isRtfsClientConnected();

    FederationMigrationStatus getCurrentFederationStatus();

    void updateFederationStatus(FederationMigrationStatus federationMigrationStatus, boolean shouldDisableOnlyServiceStatus);

    TenantMoveStatus getTenantMoveStatus();

    boolean isMigrationOver();

    MemberQueueState getInternalQueueState();

    /**
     * timeAfterSync is a boxed Long here and in updateMemberStatus, so callers may pass null.
     */
    void updateCursor(MemberQueueState internalQueueState, Long timeAfterSync);

    void updateCursorStatus(NodeEventCursorStatus status);

    FederatedPersistentQueue registerFederationServiceQueueIfNeeded();

    /**
     * Answers with a JAX-RS Response, so the result already carries an HTTP status and entity for
     * a REST caller to return.
     */
    Response updateMemberStatus(String repoKey, MirrorMemberInfo mirrorMemberInfo, boolean forceNodePropertiesEvent, Long timeAfterSync);

    Response snapshotFederatedRepos();

    boolean isBinaryTasksEnabled();

    void updateBinaryTasksFeatureStatus(boolean isEnabled);

    FederationPriorityUpdateRtfsResponse updateFederationPriority(String repoKey, RepoPriority priority);

    void deleteConfig(ConfigsServiceKey configsServiceKey);

    String getConfig(ConfigsServiceKey configsServiceKey);

    /**
     * The asynchronous variants return void, so callers get no outcome back from them.
     */
    void initFederationClientAsync();

    void submitTask(TaskRequest taskRequest);

    boolean isFederatedBinaryProviderV2Active();

    void enableRtfsAsync();

    void addOrUpdateConfig(ConfigsServiceKey configKey, String jsonContent);

    void updateRtfsQueueStatus(NodeEventCursorStatus status);

    void updatePropagateCreatedTimeProperty(boolean status);

    MemberRemovalResponse forceRemoveMember(String mirrorKey);

    MigrationVerboseStatus getMigrationVerboseStatus();

    void setMigrationVerboseStatus(MigrationVerboseStatus migrationVerboseStatus);

    void updateLocalMemberStatus(String repoKey, boolean forceNodePropertiesEvent);

    boolean repoExists(String repoKey);

    void runMembersRepoSync();

    Set<String> getInconsistentRepos();

    void removeInconsistentRepoMember(String repoKey);

    void addImportsConflictErrors(Set<String> repos);

    Set<String> getImportsConflictErrors();

    /**
     * Deregisters by repository key, base URL and encoded credentials. The method further down
     * deregisters by local key for a list of members.
     */
    void deregisterQueue(String repoKey, String baseUrl, String userPassEncoded);

    NodeEventCursorStatus getInternalQueueCursorStatus();

    void updateInternalQueuesStatus(NodeEventCursorStatus status, String repoKey);

    void deregisterRemoteMemberQueues(String localRepoKey, List<FederatedMember> federatedMembers);

    /**
     * @return true when this server sends its node events to the federation service
     */
    default boolean shouldProcessEventsToRTFS() {
        // Returns false unless an implementation overrides it, so no node events go to the
        // federation service by default.
        return false;
    }

    /**
     * Retries the removal of the references that the virtual repository keeps to a federated child
     * that is gone.
     *
     * @return true when the cleanup is done (nothing is left to retry)
     */
    default boolean runDanglingRefCleanupRetry(String virtualRepoKey, String childRepoKey) {
        // Without an override every call throws UnsupportedOperationException, with the same
        // message the file list service uses. Callers of the retry must therefore expect an
        // exception, not a false result.
        throw new UnsupportedOperationException("Unsupported operation: federated");
    }
}
