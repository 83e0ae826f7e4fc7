/*
 * Decides whether a repository may be deleted by running a fixed list of checks against one shared
 * status holder, and throws RepositoryRemovalFailedException at the first error or warning. The
 * checks and their dependencies are set either by init, which reads them from the application
 * context, or by the test constructor, and validate relies on one of these having run. Most checks
 * only record a warning and leave the throwing to validate, while the storage interceptor check
 * throws on its own.
 */
package org.talleto.repo.service;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.common.RepoRemovalStatus;
import org.talleto.api.common.RepoRemovalStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.config.ConfigurationException;
import org.talleto.model.RepoConfig;
import org.talleto.repo.ReloadableRepositoryConfigService;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.interceptor.RepoConfigChangeValidator;
import org.talleto.repo.interceptor.RepoConfigChanges;
import org.talleto.repo.interceptor.StorageInterceptors;
import org.talleto.spring.Reloadable;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
@Reloadable(beanClass = RemoveRepositoryValidator.class,
        initAfter = { InternalRepositoryService.class, ReloadableRepositoryConfigService.class })
@Slf4j
class RemoveRepositoryValidatorImpl implements RemoveRepositoryValidator {

    // Each check records problems in the shared holder instead of returning a result, and validate
    // inspects the holder after every call.
    @FunctionalInterface
    private interface RemoveRepositoryValidation {

        void validate(RepoConfig repoConfig, RepoRemovalStatusHolder statusHolder);
    }

    private StorageInterceptors storageInterceptors;
    private List<RepoConfigChangeValidator> repoConfigChangeValidators;
    private List<RemoveRepositoryValidation> validations;

    @SuppressWarnings("unused")
    public RemoveRepositoryValidatorImpl() {
        // Default constructor for Spring
    }

    // Builds the check list at once, so tests need no init call.
    @VisibleForTesting
    RemoveRepositoryValidatorImpl(
            StorageInterceptors storageInterceptors,
            List<RepoConfigChangeValidator> repoConfigChangeValidators
    ) {
        this.storageInterceptors = storageInterceptors;
        this.repoConfigChangeValidators = repoConfigChangeValidators;
        this.validations = populateRemoveRepositoryValidations();
    }

    @Override
    public void init() {
        storageInterceptors = ContextHelper.get().beanForType(StorageInterceptors.class);
        repoConfigChangeValidators = new ArrayList<>(ContextHelper.get().beansForType(RepoConfigChangeValidator.class).values());
        this.validations = populateRemoveRepositoryValidations();
    }

    @Nonnull
    private List<RemoveRepositoryValidation> populateRemoveRepositoryValidations() {
        // List order is the run order, and the first check that leaves an error or warning stops
        // the rest.
        return List.of(
                RemoveRepositoryValidatorImpl::validateBlankTrashOrSupportBundle,
                RemoveRepositoryValidatorImpl::validateNoRepoImportInProgress,
                this::assertDeleteRepoAllowed,
                this::validateRepoConfigDeletion
        );
    }

    /**
     * Runs, in order, until the first one reports an error or warning:
     * <ol>
     * <li>Repository key validation</li>
     * <li>No repositories import in progress</li>
     * <li>Delete checks in StorageInterceptors</li>
     * <li>RepoConfigChangeValidators</li>
     * </ol>
     */
    @Override
    public void validate(@Nonnull RepoConfig repoConfig) {
        RepoRemovalStatusHolder statusHolder = new RepoRemovalStatusHolder(repoConfig.getKey());
        for (RemoveRepositoryValidation validation : validations) {
            validation.validate(repoConfig, statusHolder);
            if (statusHolder.hasErrorsOrWarnings()) {
                throw new RepositoryRemovalFailedException(statusHolder);
            }
        }
    }

    private static void validateNoRepoImportInProgress(RepoConfig repoConfig, RepoRemovalStatusHolder statusHolder) {
        // The import flag is global, so any import in progress blocks every deletion, not only
        // deletions of the imported repositories.
        if (ContextHelper.get().isReposImportInProgress()) {
            RemoveRepositoryValidatorImpl.addWarning(statusHolder, RepoRemovalStatus.REPO_IMPORT_IN_PROGRESS, log, repoConfig.getKey());
        }
    }

    private static void validateBlankTrashOrSupportBundle(RepoConfig repoConfig, RepoRemovalStatusHolder statusHolder) {
        if (RepositoryConfigServiceImpl.isBlankTrashOrSupportBundle(repoConfig.getKey())) {
            // INVALID_REPO_KEY gets no parameters, so its reason is built without the key.
            RemoveRepositoryValidatorImpl.addWarning(statusHolder, RepoRemovalStatus.INVALID_REPO_KEY, log);
        }
    }

    private void assertDeleteRepoAllowed(RepoConfig repoConfig, RepoRemovalStatusHolder statusHolder) {
        // Storage interceptors write into the same holder; on a problem the holder is changed to
        // repository-level status and thrown here directly, without waiting for validate.
        storageInterceptors.assertDeleteRepoAllowed(repoConfig.getKey(), statusHolder);
        if (statusHolder.hasErrorsOrWarnings()) {
            statusHolder.mutateToRepoLevelStatus();
            throw new RepositoryRemovalFailedException(statusHolder);
        }
    }

    private void validateRepoConfigDeletion(RepoConfig repoConfig, RepoRemovalStatusHolder statusHolder) {
        try {
            RepoConfigChange repoConfigDeleteChange = RepoConfigChange.deleteOf(repoConfig);
            // Each validator gets a fresh RepoConfigChanges around the same delete change. The
            // first ConfigurationException stops the remaining validators and becomes a warning
            // with its own status code, which validate then throws.
            repoConfigChangeValidators.forEach(validator -> validator.validate(new RepoConfigChanges(repoConfigDeleteChange)));
        } catch (ConfigurationException e) {
            statusHolder.mainWarning("Cannot delete repository: "
                    + "'%s', Reason: %s".formatted(repoConfig.getKey(), e.getMessage()), e.getStatusCode(), log);
        }
    }

    // params fill in the failure reason, such as the repository key for REPO_IMPORT_IN_PROGRESS.
    private static void addWarning(RepoRemovalStatusHolder statusHolder, RepoRemovalStatus failureStatus, Logger log, Object... params) {
        statusHolder.mainWarning(failureStatus.getReason(params), failureStatus.getStatusCode(), log);
    }

}
