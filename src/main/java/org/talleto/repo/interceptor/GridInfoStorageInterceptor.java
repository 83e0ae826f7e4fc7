/*
 * Guards the Grid Info system repositories at the storage layer. Only _system_ may deploy into
 * them, or copy or move into or out of them. No one may delete such a repository. Artifact deletes
 * from any repository flagged delete-only-by-super-user need _system_ or an AOL dashboard user.
 * Refusals are recorded on the status holder as 403 errors with a CancelException.
 */
package org.talleto.repo.interceptor;

import com.google.common.annotations.VisibleForTesting;

import java.beans.ConstructorProperties;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;
import org.talleto.aol.AolService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.SecurityService;
import org.talleto.common.status.MutableStatusHolder;
import org.talleto.exception.CancelException;
import org.talleto.repo.RepoPath;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.repo.system.SystemRepos;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.CopyMoveCheckResult;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class GridInfoStorageInterceptor extends StorageInterceptorAdapter {

    /**
     * Appended to the deploy and copy/move messages, giving for example 'Deployment into <key>
     * repo is forbidden'.
     */
    private static final String ERROR_SUFFIX = " repo is forbidden";
    private final SecurityService securityService;

    @Override
    public void beforeCreate(VfsItem fsItem, MutableStatusHolder statusHolder) {
        if (SystemRepos.isGridInfoRepo(fsItem.getRepoKey())) {
            if (!"_system_".equals(securityService.currentUsername())) {
                setStatusError("Deployment into " + fsItem.getRepoKey() + ERROR_SUFFIX, statusHolder);
            }
        }
    }

    @Override
    public void assertDeleteRepoAllowed(String repoKey, MutableStatusHolder status) {
        if (SystemRepos.isGridInfoRepo(repoKey)) {
            // Refused for every user, including _system_.
            status.error("Deletion of Grid Info repository " + repoKey + " is not allowed.", HttpStatus.SC_FORBIDDEN, log);
        }
    }

    @Override
    public void beforeDelete(VfsItem fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        // Deletes caused by a move skip these checks; copy and move requests are judged by
        // checkCopyMove.
        if (!ctx.isTriggeredByMove()) {
            String repoKey = fsItem.getRepoKey();

            if (SystemRepos.SystemRepoConfig.isDeleteOnlyBySuperUser(repoKey)) {
                // Short-circuits, so the AOL service is looked up only when the current user is
                // not _system_.
                boolean superUser = "_system_".equals(securityService.currentUsername()) || isDashboardUser();
                if (!superUser) {
                    setStatusError("Deletion of artifacts from repository " + repoKey + " is not allowed.", statusHolder);
                }
            }
        }
    }

    @VisibleForTesting
    boolean isDashboardUser() {
        AolService aolService = ContextHelper.get().beanForType(AolService.class);
        // Each call fetches the AolService bean from the application context.
        return aolService.isAol() && aolService.isDashboardUser();
    }

    @Override
    public CopyMoveCheckResult checkCopyMove(VfsItem sourceItem, RepoPath targetRepoPath, MutableStatusHolder status) {
        // The target is checked only when the source is not a Grid Info repository. So a _system_
        // copy out of one returns ALLOW without examining the target.
        if (SystemRepos.isGridInfoRepo(sourceItem.getRepoKey())) {
            if (!"_system_".equals(securityService.currentUsername())) {
                setStatusError("Copy/Move from " + sourceItem.getRepoKey() + ERROR_SUFFIX, status);
                return CopyMoveCheckResult.REJECT;
            }
        } else if (SystemRepos.isGridInfoRepo(targetRepoPath.getRepoKey())) {
            if (!"_system_".equals(securityService.currentUsername())) {
                setStatusError("Copy/Move into " + targetRepoPath.getRepoKey() + ERROR_SUFFIX, status);
                return CopyMoveCheckResult.REJECT;
            }
        }

        return CopyMoveCheckResult.ALLOW;
    }

    private void setStatusError(String errMsg, MutableStatusHolder statusHolder) {
        // Deploy, copy/move and artifact-delete refusals all go through here, so each carries
        // status 403.
        statusHolder.error(errMsg, HttpStatus.SC_FORBIDDEN,
                new CancelException(errMsg, HttpStatus.SC_FORBIDDEN), log);
    }

    @ConstructorProperties("securityService")
    public GridInfoStorageInterceptor(final SecurityService securityService) {
        this.securityService = securityService;
    }
}
