/*
 * Deletes a repository's content in three steps. First it calls the internal repository service,
 * turning cancel and forbidden exceptions into warnings and failing if the holder then has any
 * errors or warnings. Next it retries cleanup of orphaned nodes while real content remains.
 * Finally it runs the after-delete storage interceptors. Every failure surfaces as
 * RepositoryContentDeletionFailedException.
 */
package org.talleto.repo.service;

import jakarta.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.exception.CancelException;
import org.talleto.exception.http.ForbiddenException;
import org.talleto.repo.interceptor.StorageInterceptors;
import org.talleto.util.RetryHelper;
import org.springframework.stereotype.Service;

@Slf4j
@Service
class DeleteRepositoryContentServiceImpl implements DeleteRepositoryContentService {

    /**
     * Looked up once in the constructor, so the application context must already be available when
     * this bean is built.
     */
    private final StorageInterceptors storageInterceptors;

    DeleteRepositoryContentServiceImpl() {
        storageInterceptors = ContextHelper.get().beanForType(StorageInterceptors.class);
    }

    @Override
    public void deleteRepositoryContent(String repoKey, BasicStatusHolder statusHolder) {
        deleteRepositoryContentInternal(repoKey, statusHolder);
        // Reached only when the internal deletion did not throw, so interceptors never run after a
        // failed deletion.
        triggerAfterRepoContentDeleteInterceptors(repoKey, statusHolder);
    }

    private void deleteRepositoryContentInternal(String repoKey, BasicStatusHolder statusHolder) {
        InternalRepositoryService repoService = getRepoService();
        try {
            repoService.deleteRepositoryContent(repoKey, statusHolder, true);
        } catch (CancelException | ForbiddenException e) {
            String errMsg = getErrMsgWithRepoKey(e, repoKey);
            // Only these two exception types become warnings; any other exception from the
            // repository service propagates unchanged.
            statusHolder.warn(errMsg, e.getErrorCode(), e, log);
        }
        // Checks the caller's holder, so earlier entries and problems recorded by the repository
        // service also abort the deletion here.
        if (statusHolder.hasErrorsOrWarnings()) {
            throw new RepositoryContentDeletionFailedException(statusHolder);
        }
        if (repoService.containsRealContent(repoKey)) {
            //Still has real content, resume deletion of the remaining nodes
            deleteOrphanedNodes(repoKey, repoService);
        }
    }

    //Delete existing nodes that were not removed with deleteRepositoryContent
    private void deleteOrphanedNodes(String repoKey, InternalRepositoryService repoService) {
        // A fresh holder, so a cleanup failure reports only the cleanup messages, not those from
        // the main deletion.
        BasicStatusHolder statusHolder = new BasicStatusHolder();
        String description = "Repository '" + repoKey + "' orphaned nodes cleanup";
        // The retry count and interval come from configuration, and the stop condition is met once
        // the repository no longer holds real content.
        boolean success =
                RetryHelper.builder().maxRetries(ConstantValues.repoDeleteOrphanRetryCount.getInt())
                        .retryIntervalMillis(ConstantValues.repoDeleteOrphanRetryIntervalMillis.getLong())
                        .operation(() -> repoService.deleteOrphanNodes(repoKey, statusHolder, true))
                        .stopCondition(() -> !repoService.containsRealContent(repoKey))
                        .logger(log)
                        .description(description)
                        .build()
                        .execute();
        if (!success) {
            throw new RepositoryContentDeletionFailedException(statusHolder);
        }
    }

    private void triggerAfterRepoContentDeleteInterceptors(String repoKey, BasicStatusHolder statusHolder) {
        try {
            storageInterceptors.afterRepositoryContentDelete(repoKey, statusHolder);
        } catch (Exception e) {
            // Any exception is replaced by one built from the caller's holder; the caught
            // exception itself is not passed on.
            throw new RepositoryContentDeletionFailedException(statusHolder);
        }
    }

    @Nonnull
    private static InternalRepositoryService getRepoService() {
        // Resolved on every call rather than kept in a field.
        return ContextHelper.get().beanForType(InternalRepositoryService.class);
    }

    @Nonnull
    private static String getErrMsgWithRepoKey(Exception e, String repoKey) {
        // For example, the message "Access denied" with key libs gives "Access denied. Repository:
        // 'libs'"; a null message gives the generic text instead.
        return e.getMessage() != null ? e.getMessage() + ". Repository: '%s'".formatted(repoKey)
                : "Unknown error occurred when trying to delete repository: '%s' content".formatted(repoKey);
    }
}
