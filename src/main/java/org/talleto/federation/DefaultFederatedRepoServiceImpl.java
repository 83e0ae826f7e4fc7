/*
 * Implements FederatedRepoService as a Spring bean with no fields that contacts no remote member.
 * Most operations throw UnsupportedOperationException with one fixed message. Several probes
 * answer with neutral values instead: client connection, migration finished, binary tasks enabled
 * and federated project build-info repo all return false. The inconsistent-repo and
 * import-conflict queries return empty immutable sets, so callers can probe the service without
 * catching exceptions. The two lifecycle callbacks and remote-member queue deregistration do
 * nothing.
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
import org.talleto.repo.FederationClientService;
import org.talleto.repo.FederationMigrationStatus;
import org.talleto.repo.FederationPriorityUpdateRtfsResponse;
import org.talleto.repo.RepoDetails;
import org.talleto.repo.RepoPriority;
import org.talleto.repo.UrlReposDetails;
import org.talleto.repo.federated.FederatedMember;
import org.talleto.spring.Reloadable;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorStatus;
import org.talleto.storage.fs.service.ConfigsServiceKey;
import org.jfrog.rtfs.dto.member.FederatedConfigInfo;
import org.jfrog.rtfs.dto.member.MemberQueueState;
import org.jfrog.rtfs.dto.member.MirrorMemberInfo;
import org.jfrog.rtfs.dto.migration.MigrationVerboseStatus;
import org.jfrog.rtfs.dto.tasks.TaskRequest;
import org.jfrog.rtfs.dto.tenant.snapshot.TenantMoveStatus;
import org.jfrog.rtfs.module.member.MemberRemovalResponse;
import org.springframework.stereotype.Service;

@Service
@Reloadable(beanClass = FederatedRepoService.class, initAfter = FederationClientService.class)
public class DefaultFederatedRepoServiceImpl implements FederatedRepoService {
    /**
     * Fails before reading status or config, so the repo event is not propagated anywhere.
     */
    @Override
    public void handlePropagateRepoEventWithRTFS(ActionStatus status, FederatedRepoConfig config) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Throws, so no full-sync operation is reset by this call.
     */
    @Override
    public void resetStaleFullSyncOperations() {
        throw new UnsupportedOperationException(getUnsupportedMessage());

    }

    /**
     * Neither the token list nor baseUrl is read; the call throws before contacting any server, so
     * callers get no repo list.
     */
    @Override
    public List<FederationReposResponse> getReposFromRemote(List<String> basicToken, String baseUrl) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public List<FederationReposResponse> getBaseUrlAndReposFromRemote(List<String> basicToken, String baseUrl) {
        throw new UnsupportedOperationException(getUnsupportedMessage());

    }

    /**
     * Local repo listing throws too, so callers that need a list must catch
     * UnsupportedOperationException rather than expect an empty one.
     */
    @Override
    public List<RepoDetails> getRepos() {
        throw new UnsupportedOperationException(getUnsupportedMessage());

    }

    @Override
    public UrlReposDetails getBaseUrlAndRepos() {
        throw new UnsupportedOperationException(getUnsupportedMessage());

    }

    /**
     * Throws, so no token is looked up for baseUrl and repoKey and no null is ever returned.
     */
    @Override
    public String getToken(String baseUrl, String repoKey) {
        throw new UnsupportedOperationException(getUnsupportedMessage());

    }

    /**
     * Throws for every combination of its eight arguments, import mode and project key included. A
     * caller cannot treat the lack of an exception as a passed check.
     */
    @Override
    public void validate(String base64Token, String baseUrl, long maxTimeMilliSeconds, String originalBaseUrl,
                         String repoKey, boolean isImportReposMode, boolean isSystemReplicationToCall, String projectKey) {
        throw new UnsupportedOperationException(getUnsupportedMessage());

    }

    /**
     * License validation throws rather than returning quietly, so a caller using it as a guard
     * stops here unless it catches the exception.
     */
    @Override
    public void validateFederationLicenseInstalled() {
        throw new UnsupportedOperationException(getUnsupportedMessage());

    }

    /**
     * No base URL is returned; the call throws, unlike the boolean probes further down that answer
     * false.
     */
    @Override
    public String getBaseUrl() {
        throw new UnsupportedOperationException(getUnsupportedMessage());

    }

    @Override
    public void validateFederationPackageTypeSupported(RepoType repoType) {
        throw new UnsupportedOperationException(getUnsupportedMessage());

    }

    /**
     * Remote server validation throws before the basic-auth string or either URL is used.
     */
    @Override
    public void validateRemoteServer(String repoKey, String baseUrl, String basicAuth, String originalBaseUrl) {
        throw new UnsupportedOperationException(getUnsupportedMessage());

    }

    @Override
    public void refreshMasterTokens() {
        throw new UnsupportedOperationException(getUnsupportedMessage());

    }

    /**
     * Throws, so no member is recorded as inconsistent; getInconsistentRepos therefore keeps
     * returning an empty set.
     */
    @Override
    public void addInconsistentRepoMember(String url, String userPassEncoded) {
        throw new UnsupportedOperationException(getUnsupportedMessage());

    }

    /**
     * All eight token fields, including a null expiresAt, are ignored; nothing is saved, and the
     * call throws before any of them is checked.
     */
    @Override
    public void saveAuthenticationMasterToken(String serverBaseUrl,
                                              String serverId,
                                              String exchangeSubject,
                                              String repoKey,
                                              String exchangeUrl,
                                              String tokenId,
                                              String token,
                                              Long expiresAt) {
        throw new UnsupportedOperationException(getUnsupportedMessage());

    }

    /**
     * Collection and Optional token getters both throw, so callers cannot rely on an empty
     * collection or Optional.empty() for an unknown baseUrl.
     */
    @Override
    public Collection<AuthenticationToken> getPairedAuthenticationTokens() {
        throw new UnsupportedOperationException(getUnsupportedMessage());

    }

    @Override
    public Optional<AuthenticationToken> getPairedAuthenticationToken(String baseUrl) {
        throw new UnsupportedOperationException(getUnsupportedMessage());

    }

    @Override
    public void deleteAuthenticationToken(String baseUrl) {
        throw new UnsupportedOperationException(getUnsupportedMessage());

    }

    /**
     * Full-sync status get, put and invalidate all throw for any repoKey, so no status is cached,
     * returned or cleared.
     */
    @Override
    public FullSyncStatus getFullSyncStatus(@Nonnull String repoKey) {
        throw new UnsupportedOperationException(getUnsupportedMessage());

    }

    @Override
    public void putFullSyncStatus(@Nonnull String repoKey, @Nonnull FullSyncStatus fullSyncStatus) {
        throw new UnsupportedOperationException(getUnsupportedMessage());

    }

    @Override
    public void invalidateFullSyncStatus(@Nonnull String repoKey) {
        throw new UnsupportedOperationException(getUnsupportedMessage());

    }

    /**
     * Answers false for every project key without a lookup, so a project's build-info repo is
     * never reported as federated.
     */
    @Override
    public boolean isProjectBuildInfoRepoFederated(String projectKey) {
        return false;
    }

    /**
     * Recovery throws whether triggered manually or not.
     */
    @Override
    public void triggerRecovery(boolean isManualTrigger) {
        throw new UnsupportedOperationException(getUnsupportedMessage());

    }

    @Override
    public List<FederatedConfigInfo> getFederatedRepoConfigInfo() {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public FederatedConfigInfo getFederatedRepoConfigInfo(String repoKey) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public void replaceUrlOnFederationService(String oldBaseUrl, String newBaseUrl) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Queue depth and the last system id throw instead of returning 0 or null, so neither can
     * serve as a counter here.
     */
    @Override
    public Long remainingEventsInQueue(QueuePosition queuePosition) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public long lastIdInTheSystem() {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Client setup, reconnect, async init and async enable all throw. isRtfsClientConnected below
     * is the one connection probe that answers, always with false.
     */
    @Override
    public void initFederationClient(boolean shouldSetAlternateUrl, boolean shouldEnableFederationStatusAfterSync) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Declares the checked ArtifactoryFederationServiceException, but what leaves this method is
     * the unchecked UnsupportedOperationException.
     */
    @Override
    public void reconnectFederationClient(boolean validateLicenseAndStartRtfs) throws ArtifactoryFederationServiceException {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Returns false without any check, so callers that test the connection first can avoid the
     * throwing methods.
     */
    @Override
    public boolean isRtfsClientConnected() {
        return false;
    }

    /**
     * Status read and update both throw, so no FederationMigrationStatus is ever held or changed.
     */
    @Override
    public FederationMigrationStatus getCurrentFederationStatus() {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public void updateFederationStatus(FederationMigrationStatus federationMigrationStatus, boolean shouldDisableOnlyServiceStatus) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public TenantMoveStatus getTenantMoveStatus() {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Reports migration as not over on every call; with no state in the class, the answer cannot
     * become true.
     */
    @Override
    public boolean isMigrationOver() {
        return false;
    }

    /**
     * Queue state and cursor calls throw, so no MemberQueueState or cursor status is read or
     * written.
     */
    @Override
    public MemberQueueState getInternalQueueState() {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public void updateCursor(MemberQueueState internalQueueState, Long timeAfterSync) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public void updateCursorStatus(NodeEventCursorStatus status) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Throws, so no queue is registered and no FederatedPersistentQueue, not even null, is
     * returned.
     */
    @Override
    public FederatedPersistentQueue registerFederationServiceQueueIfNeeded() {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Both Response-returning calls throw, so callers receive an exception instead of a Response
     * with an error status.
     */
    @Override
    public Response updateMemberStatus(String repoKey, MirrorMemberInfo mirrorMemberInfo, boolean forceNodePropertiesEvent, Long timeAfterSync) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public Response snapshotFederatedRepos() {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Binary tasks are reported as disabled on every call, while the update method just below
     * throws.
     */
    @Override
    public boolean isBinaryTasksEnabled() {
        return false;
    }

    @Override
    public void updateBinaryTasksFeatureStatus(boolean isEnabled) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Throws, so no priority change reaches any member and no response object is built.
     */
    @Override
    public FederationPriorityUpdateRtfsResponse updateFederationPriority(String repoKey, RepoPriority priority) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Config get, add-or-update and delete by ConfigsServiceKey all throw; no JSON content is
     * stored or read.
     */
    @Override
    public void deleteConfig(ConfigsServiceKey configsServiceKey) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public String getConfig(ConfigsServiceKey configsServiceKey) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public void initFederationClientAsync() {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Task submission throws before the TaskRequest is inspected.
     */
    @Override
    public void submitTask(TaskRequest taskRequest) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Unlike the other boolean probes here, this one throws instead of answering false, so it
     * cannot be probed without catching.
     */
    @Override
    public boolean isFederatedBinaryProviderV2Active() {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public void enableRtfsAsync() {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public void addOrUpdateConfig(ConfigsServiceKey configKey, String jsonContent) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public void updateRtfsQueueStatus(NodeEventCursorStatus status) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public void updatePropagateCreatedTimeProperty(boolean status) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Throws, so no MemberRemovalResponse is produced for mirrorKey.
     */
    @Override
    public MemberRemovalResponse forceRemoveMember(String mirrorKey) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Verbose migration status getter and setter both throw; no value set here is kept.
     */
    @Override
    public MigrationVerboseStatus getMigrationVerboseStatus() {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public void setMigrationVerboseStatus(MigrationVerboseStatus migrationVerboseStatus) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public void updateLocalMemberStatus(String repoKey, boolean forceNodePropertiesEvent) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * repoExists throws rather than answering false, so it cannot serve as an existence check.
     */
    @Override
    public boolean repoExists(String repoKey) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public void runMembersRepoSync() {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Returns an immutable empty set; callers can iterate it, but adding to it throws
     * UnsupportedOperationException.
     */
    @Override
    public Set<String> getInconsistentRepos() {
        return Set.of();
    }

    @Override
    public void removeInconsistentRepoMember(String repoKey) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Adding import conflicts throws before storing them, and getImportsConflictErrors below
     * always returns an empty immutable set, so the passed repos are not kept.
     */
    @Override
    public void addImportsConflictErrors(Set<String> repos) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public Set<String> getImportsConflictErrors() {
        return Set.of();
    }

    /**
     * Queue deregistration and internal queue status calls throw for any key, URL or credentials.
     */
    @Override
    public void deregisterQueue(String repoKey, String baseUrl, String userPassEncoded) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public NodeEventCursorStatus getInternalQueueCursorStatus() {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public void updateInternalQueuesStatus(NodeEventCursorStatus status, String repoKey) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Returns at once for any repo key and member list, null or empty included, so deregistration
     * succeeds without touching any queue.
     */
    @Override
    public void deregisterRemoteMemberQueues(String localRepoKey, List<FederatedMember> federatedMembers) {

    }

    /**
     * Builds the same literal on each call; every throwing method in this class uses it, so all
     * refusals carry one message.
     */
    @Nonnull
    private String getUnsupportedMessage() {
        return "Unsupported operation: federated";
    }

    /**
     * Nothing to prepare at context creation, since the class has no fields or connections.
     */
    @Override
    public void onContextCreated() {
        // no need to implement this
    }

    /**
     * The license-loaded callback is empty because no client or license-dependent state exists to
     * set up.
     */
    public void onLicenseLoaded() {
        // no need to implement this
    }
}
