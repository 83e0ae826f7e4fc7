/*
 * Deletes repositories one at a time or in bulk, and always hands the caller a status holder or
 * report instead of an exception. Each single deletion runs under a conflicts guard from the HA
 * addon, keyed by the repository key. Inside that guard the config is read again, and then the
 * deletion goes through before-save interceptors, blackout preparation, federation member removal
 * and content deletion before the config itself is deleted. Validation, locking and content
 * deletion failures travel as exceptions that carry a status holder, and the public entry points
 * turn them back into results. Bulk removal validates every existing repository before deleting
 * any of them.
 */
package org.talleto.repo.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.apache.http.HttpStatus;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.federated.FederatedRepoAddon;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.common.RepoBulkRemovalReport;
import org.talleto.api.common.RepoRemovalStatus;
import org.talleto.api.common.RepoRemovalStatusHolder;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.config.InternalRepositoryConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.SecurityService;
import org.talleto.common.ConstantValues;
import org.talleto.common.status.StatusEntry;
import org.talleto.concurrent.ConflictsGuardUtils;
import org.talleto.concurrent.LockAlreadyTakenException;
import org.talleto.concurrent.LockingFailedException;
import org.talleto.concurrent.NonStandardLockCategory;
import org.talleto.config.ConfigurationException;
import org.talleto.exception.WorkerStopException;
import org.talleto.federation.exceptions.FederatedRemoteMembersUpdateException;
import org.talleto.model.RealRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.ReloadableRepositoryConfigService;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.repo.interceptor.RepoConfigChanges;
import org.talleto.repo.interceptor.RepoConfigCudEventEmitter;
import org.talleto.repo.metadata.RepoConfigChangeFactory;
import org.talleto.spring.Reloadable;
import org.talleto.util.CollectionUtils;
import org.jfrog.common.concurrency.ConflictsGuard;
import org.springframework.stereotype.Service;

@Service
@Reloadable(beanClass = RemoveRepositoryService.class,
        initAfter = { InternalRepositoryService.class, ReloadableRepositoryConfigService.class })
@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class RemoveRepositoryServiceImpl implements RemoveRepositoryService {

    private final RemoveRepositoryValidator removeRepositoryValidator;
    private final DeleteRepositoryContentService deleteRepositoryContentService;
    private final SecurityService securityService;
    private final RepoConfigCudEventEmitter repoConfigCudEventEmitter;
    private final RepoConfigChangeFactory repoConfigChangeFactory;
    // Filled in init from all RepoConfigChangeInterceptor beans in the context; it is not a
    // constructor argument, so it stays null until init runs.
    private List<RepoConfigChangeInterceptor> repoConfigChangeInterceptors;

    @Override
    public void init() {
        repoConfigChangeInterceptors = Lists.newArrayList(ContextHelper.get().beansForType(RepoConfigChangeInterceptor.class).values());
    }

    @Override
    public BasicStatusHolder removeRepository(String repoKey) {
        try {
            // The config is looked up and validated inside the lock, so a deletion of the same key
            // that finished first is reported as not-found instead of being run again.
            return runWithRepoDeletionLock(repoKey, () -> {
                RepoConfig repoConfig = getRepoConfig(repoKey);
                if (Objects.isNull(repoConfig)) {
                    return getRepoNotFoundStatus(repoKey);
                }
                removeRepositoryValidator.validate(repoConfig);
                return removeRepository(repoConfig);
            });
        } catch (RepositoryRemovalFailedException | RepositoryContentDeletionFailedException e) {
            return e.getStatusHolder();
        }
    }

    @Override
    public RepoBulkRemovalReport removeRepositories(LinkedHashSet<String> repoKeys) {
        try {
            return removeRepositoriesInternal(repoKeys);
        } catch (RepositoriesRemovalFailedException e) {
            return e.getRepoBulkRemovalReport();
        }
    }

    // Order is kept in the report: not-found entries come first, in key order, followed by one
    // entry per existing repository in input order. For keys a, b where a does not exist, the
    // report holds a's not-found status and then b's removal status.
    @Nonnull
    private RepoBulkRemovalReport removeRepositoriesInternal(LinkedHashSet<String> repoKeys) {
        RemoveRepositoryServiceImpl.validateRepoKeys(repoKeys);
        val statusHolders = new LinkedHashSet<RepoRemovalStatusHolder>();
        Collection<RepoConfig> repoConfigs = filterOutAndRecordNonExistingRepos(repoKeys, statusHolders);
        // Validation is all-or-nothing: the first repository that fails stops the whole batch
        // before any deletion starts.
        validateAllRepositories(repoConfigs);
        removeRepositoriesInternal(repoConfigs, statusHolders);
        return new RepoBulkRemovalReport(statusHolders);
    }

    private Collection<RepoConfig> filterOutAndRecordNonExistingRepos(LinkedHashSet<String> repoKeys, Set<RepoRemovalStatusHolder> statusHolders) {
        // A LinkedHashSet keeps the existing configs in the order of repoKeys; missing keys go
        // straight into statusHolders as REPO_NOT_FOUND.
        Set<RepoConfig> repoConfigs = new LinkedHashSet<>();
        for (String repoKey : repoKeys) {
            RepoConfig repoConfig = getRepoConfig(repoKey);
            if (Objects.nonNull(repoConfig)) {
                repoConfigs.add(repoConfig);
                continue;
            }
            statusHolders.add(getRepoNotFoundStatus(repoKey));
        }
        return repoConfigs;
    }

    private static RepoRemovalStatusHolder getRepoNotFoundStatus(String repoKey) {
        RepoRemovalStatusHolder statusHolder = new RepoRemovalStatusHolder(repoKey);
        statusHolder.mainStatus(RepoRemovalStatus.REPO_NOT_FOUND.getReason(repoKey), RepoRemovalStatus.REPO_NOT_FOUND.getStatusCode(), log);
        return statusHolder;
    }

    private static RepoRemovalStatusHolder getRepoDeletionInProgressStatus(String repoKey) {
        RepoRemovalStatusHolder statusHolder = new RepoRemovalStatusHolder(repoKey);
        statusHolder.mainStatus(RepoRemovalStatus.REPO_DELETION_IN_PROGRESS.getReason(repoKey), RepoRemovalStatus.REPO_DELETION_IN_PROGRESS.getStatusCode(), log);
        return statusHolder;
    }

    // The guard is fetched from the HA addon on every call, under the REPO_DELETION category name,
    // so all repository deletions share one category keyed by repository key.
    private ConflictsGuard<String> getRepoDeletionLock() {
        HaCommonAddon addon = getAddonsManager().addonByType(HaCommonAddon.class);
        return addon.getConflictsGuard(NonStandardLockCategory.REPO_DELETION.getName());
    }

    private void removeRepositoriesInternal(Collection<RepoConfig> repoConfigs, Set<RepoRemovalStatusHolder> statusHolders) {
        // Each repository is read again under its lock because it may have been removed since
        // validation; validation itself is not repeated here. A failure for one repository is
        // recorded, and the loop goes on to the next one.
        for (RepoConfig repoConfig : repoConfigs) {
            String repoKey = repoConfig.getKey();
            try {
                RepoRemovalStatusHolder statusHolder = runWithRepoDeletionLock(repoKey, () -> {
                    RepoConfig currentRepoConfig = getRepoConfig(repoKey);
                    if (Objects.isNull(currentRepoConfig)) {
                        return getRepoNotFoundStatus(repoKey);
                    }
                    return removeRepository(currentRepoConfig, true);
                });
                statusHolders.add(toRepoRemovalStatusHolder(statusHolder, repoKey));
            } catch (RepositoryRemovalFailedException | RepositoryContentDeletionFailedException e) {
                statusHolders.add(toRepoRemovalStatusHolder(e.getStatusHolder(), repoKey));
            }
        }
    }

    /**
     * Normalizes the given status holder into a {@link RepoRemovalStatusHolder}, copying its entries
     * into a new holder for the given {@code repoKey} if it is not one already.
     */
    private static RepoRemovalStatusHolder toRepoRemovalStatusHolder(BasicStatusHolder statusHolder, String repoKey) {
        if (statusHolder instanceof RepoRemovalStatusHolder repoRemovalStatusHolder) {
            return repoRemovalStatusHolder;
        }
        RepoRemovalStatusHolder convertedHolder = new RepoRemovalStatusHolder(repoKey);
        // Each entry keeps its kind: errors stay errors, warnings stay warnings, and anything else
        // becomes a plain status. Error and warning entries also keep their exception.
        for (StatusEntry entry : statusHolder.getEntries()) {
            if (entry.isError()) {
                convertedHolder.error(entry.getMessage(), entry.getStatusCode(), entry.getException(), log);
                continue;
            }
            if (entry.isWarning()) {
                convertedHolder.warn(entry.getMessage(), entry.getStatusCode(), entry.getException(), log);
                continue;
            }
            convertedHolder.status(entry.getMessage(), entry.getStatusCode(), log);
        }
        return convertedHolder;
    }

    private RepoRemovalStatusHolder runWithRepoDeletionLock(String repoKey, Callable<RepoRemovalStatusHolder> callable)
            throws RepositoryRemovalFailedException, RepositoryContentDeletionFailedException {
        // The lock covers only this key and waits up to haRepoDeletionLockTimeoutSecs seconds for
        // it.
        long timeoutSecs = ConstantValues.haRepoDeletionLockTimeoutSecs.getLong();
        try {
            return ConflictsGuardUtils.runWithLocks(
                    getRepoDeletionLock(),
                    Set.of(repoKey),
                    timeoutSecs,
                    TimeUnit.SECONDS,
                    callable);
        } catch (LockAlreadyTakenException e) {
            // A lock already held by another deletion is not a failure; it yields
            // REPO_DELETION_IN_PROGRESS as the normal result.
            return getRepoDeletionInProgressStatus(repoKey);
        } catch (LockingFailedException e) {
            // Any other locking failure becomes a 500 warning wrapped in
            // RepositoryRemovalFailedException.
            throw createLockAcquisitionFailure(repoKey, e.getMessage());
        } catch (RepositoryRemovalFailedException | RepositoryContentDeletionFailedException e) {
            // These are rethrown unchanged so their own status holders reach the caller, instead
            // of being wrapped by the generic catch below.
            throw e;
        } catch (Exception e) {
            throw createUnexpectedDeletionFailure(repoKey, e);
        }
    }

    private RepositoryRemovalFailedException createLockAcquisitionFailure(String repoKey, String message) {
        RepoRemovalStatusHolder statusHolder = new RepoRemovalStatusHolder(repoKey);
        statusHolder.mainWarning("Failed to acquire repository deletion lock: " + message, HttpStatus.SC_INTERNAL_SERVER_ERROR, log);
        return new RepositoryRemovalFailedException(statusHolder);
    }

    private RepositoryRemovalFailedException createUnexpectedDeletionFailure(String repoKey, Exception e) {
        RepoRemovalStatusHolder statusHolder = new RepoRemovalStatusHolder(repoKey);
        // Falls back to the class name when there is no message, so an IllegalStateException with
        // no message is reported as "IllegalStateException".
        String message = Objects.nonNull(e.getMessage()) ? e.getMessage() : e.getClass().getSimpleName();
        statusHolder.error(message, e, log);
        return new RepositoryRemovalFailedException(statusHolder);
    }

    /**
     * Validation already performed.
     */
    private RepoRemovalStatusHolder removeRepository(RepoConfig repoConfig) {
        return removeRepository(repoConfig, true);
    }

    /**
     * Validation already performed.
     */
    private RepoRemovalStatusHolder removeRepository(RepoConfig repoConfig, boolean triggerBeforeEvent) {
        String repoKey = repoConfig.getKey();
        RepoRemovalStatusHolder statusHolder = new RepoRemovalStatusHolder(repoKey);
        try {
            executeMainDeleteFlow(repoConfig, statusHolder, triggerBeforeEvent);
        } catch (RepositoryContentDeletionFailedException e) {
            fireAfterPartialDeleteEvent(repoConfig, statusHolder);
            throw e;
        }
        // getSuccessMsg reads the config again to choose its wording, so it must run while the
        // config still exists.
        String successMsg = getSuccessMsg(repoKey);
        // The config is deleted only after content deletion returns without throwing.
        getRepoConfigService().deleteRepoConfig(repoKey);
        statusHolder.mainStatus(successMsg, log);
        return statusHolder;
    }

    /**
     * Fires the "after" CUD event for a partial-failure (207) repository deletion, before the
     * per-repo delete throws.
     */
    private void fireAfterPartialDeleteEvent(RepoConfig repoConfig, RepoRemovalStatusHolder statusHolder) {
        // The after event is emitted only when content deletion left the holder at 207
        // Multi-Status; any other failing code is rethrown with no event.
        if (statusHolder.getStatusCode() == HttpStatus.SC_MULTI_STATUS) {
            repoConfigCudEventEmitter.emitAfter(repoConfigChangeFactory.delete(repoConfig), HttpStatus.SC_MULTI_STATUS);
        }
    }

    // Order matters here. Interceptors can veto before anything changes; then the repository is
    // blacked out and saved, federation members are updated, and content is deleted last. A throw
    // in any step skips the later steps and the config deletion.
    private void executeMainDeleteFlow(RepoConfig repoConfig, RepoRemovalStatusHolder statusHolder, boolean triggerBeforeEvent) {
        if (triggerBeforeEvent) {
            triggerRepoConfigChangeInterceptors(repoConfig, statusHolder);
        }
        prepareRepoForRemoval(repoConfig);
        removeRepoFromFederatedRemoteMembers(repoConfig);
        deleteRepositoryContentService.deleteRepositoryContent(repoConfig.getKey(), statusHolder);
    }

    private RepoConfig getRepoConfig(String repoKey) {
        return getRepoConfigService().getRepoConfigByKeyNoValidationChecks(repoKey);
    }

    private void validateAllRepositories(Collection<RepoConfig> repoConfigs) {
        try {
            for (RepoConfig repoConfig : repoConfigs) {
                removeRepositoryValidator.validate(repoConfig);
            }
        } catch (RepositoryRemovalFailedException e) {
            // Wraps the single-repository exception so the bulk entry point can return it as a
            // report.
            throw new RepositoriesRemovalFailedException(e.getStatusHolder());
        }
    }

    private static void validateRepoKeys(Collection<String> repoKeys) {
        // A null or empty set is rejected with a 400 warning in a holder that has no repository
        // key.
        if (CollectionUtils.isNullOrEmpty(repoKeys)) {
            RepoRemovalStatusHolder statusHolder = new RepoRemovalStatusHolder();
            statusHolder.mainWarning("No repository keys were provided for deletion", HttpStatus.SC_BAD_REQUEST, log);
            throw new RepositoriesRemovalFailedException(statusHolder);
        }
    }

    /**
     * Prepares repositories for deletion by setting the blackout flag and, for remote repositories,
     * the store-artifacts-locally flag, saving the configuration silently if anything changed.
     */
    @VisibleForTesting
    void prepareRepoForRemoval(RepoConfig repoToRemove) {
        boolean toUpdate = false;
        // A flag is set only if it is not set already, and toUpdate records any change, so a
        // repository that is already blacked out and not remote triggers no save.
        if (repoToRemove instanceof RealRepoConfig realRepoConfig && !realRepoConfig.getRepoTypeConfig().isBlackedOut()) {
            toUpdate = true;
            realRepoConfig.getRepoTypeConfig().setBlackedOut(true);
        }
        if (repoToRemove instanceof RemoteRepoConfig remoteRepoConfig && !remoteRepoConfig.getRepoTypeConfig().isStoreArtifactsLocally()) {
            toUpdate = true;
            remoteRepoConfig.getRepoTypeConfig().setStoreArtifactsLocally(true);
        }
        if (toUpdate) {
            // The passed config object is changed in place and saved as the system user.
            securityService.doAsSystem(() -> getRepoConfigService().updateRepoConfigSilently(repoToRemove));
        }
    }

    private void triggerRepoConfigChangeInterceptors(RepoConfig repoConfig, RepoRemovalStatusHolder statusHolder) {
        // A ConfigurationException keeps its own status code, and a WorkerStopException maps to
        // 409 Conflict; either one aborts the deletion before anything is changed.
        try {
            RepoConfigChange deleteRepoChange = repoConfigChangeFactory.delete(repoConfig);
            RepoConfigChanges repoConfigChanges = new RepoConfigChanges(deleteRepoChange);
            // All interceptors receive the same RepoConfigChanges, and the first one that throws
            // stops the rest.
            this.repoConfigChangeInterceptors.forEach(interceptor -> interceptor.onBeforeSave(repoConfigChanges));
        } catch (ConfigurationException e) {
            statusHolder.mainWarning(getSingleRepoErrorMsg(repoConfig.getKey(), e), e.getStatusCode(), log);
            throw new RepositoryRemovalFailedException(statusHolder);
        } catch (WorkerStopException e) {
            statusHolder.mainWarning(getSingleRepoErrorMsg(repoConfig.getKey(), e), HttpStatus.SC_CONFLICT, log);
            throw new RepositoryRemovalFailedException(statusHolder);
        }
    }

    /**
     * Removes repository from federation members in case of federated repository
     *
     * @throws RepositoryRemovalFailedException in case of failure in removing federated repository from its members
     */
    private void removeRepoFromFederatedRemoteMembers(RepoConfig repoConfig) {
        // Non-federated repositories skip this step. A failure is reported as 424 Failed
        // Dependency with the member URLs, in a holder without a repository key.
        if (repoConfig.getBaseConfig().isFederated()) {
            FederatedRepoAddon federatedRepoAddon = getAddonsManager().addonByType(FederatedRepoAddon.class);
            try {
                federatedRepoAddon.removeRepoFromFederationMembers(repoConfig);
            } catch (FederatedRemoteMembersUpdateException e) {
                RepoRemovalStatusHolder statusHolder = new RepoRemovalStatusHolder();
                statusHolder.mainWarning(e.getMessage() + ", URLS: " + e.getUrls(), HttpStatus.SC_FAILED_DEPENDENCY, log);
                throw new RepositoryRemovalFailedException(statusHolder);
            }
        }
    }

    private CentralConfigService getCentralConfigService() {
        return ContextHelper.get().beanForType(CentralConfigService.class);
    }

    private AddonsManager getAddonsManager() {
        return ContextHelper.get().beanForType(AddonsManager.class);
    }

    private InternalRepositoryConfigService getRepoConfigService() {
        return ContextHelper.get().beanForType(InternalRepositoryConfigService.class);
    }

    // Internal helper methods

    @Nonnull
    private static String getSingleRepoErrorMsg(String repoKey, Exception e) {
        // For key "libs" and message "busy" this gives "Cannot delete repository: 'libs', Reason:
        // busy".
        return "Cannot delete repository: " + "'%s', Reason: %s".formatted(repoKey, e.getMessage());
    }

    @Nonnull
    private String getSuccessMsg(String repoKey) {
        // A missing config and a non-real config both get the shorter message; only a real
        // repository gets the "and all its content" wording.
        RepoConfig repoConfig = getRepoConfig(repoKey);
        if (repoConfig == null) {
            return getVirtualRepoSuccessMsg(repoKey);
        }
        return repoConfig.isReal()
                ? "Repository '%s' and all its content have been removed successfully.".formatted(repoKey)
                : getVirtualRepoSuccessMsg(repoKey);
    }

    @Nonnull
    private static String getVirtualRepoSuccessMsg(String repoKey) {
        return "Repository '%s' has been removed successfully.".formatted(repoKey);
    }

}
