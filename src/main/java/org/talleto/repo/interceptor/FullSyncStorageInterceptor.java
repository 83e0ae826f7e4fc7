/*
 * Guards the Full Sync Info system repositories at the storage layer. Only the _system_ user may
 * deploy into one, or copy or move into or out of one. Deleting such a repository is refused for
 * everyone. Deleting artifacts from any repository flagged delete-only-by-super-user needs
 * _system_ or, on AOL, a dashboard user. Each refusal is recorded on the status holder as a 403
 * with a CancelException rather than thrown.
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

/**
 * Storage interceptor for the Full Sync Info repository.
 */
@Slf4j
@Service
public class FullSyncStorageInterceptor extends StorageInterceptorAdapter {
    
    private final SecurityService securityService;
    private static final String error = " repo is forbidden";

    @Override
    public void beforeCreate(VfsItem fsItem, MutableStatusHolder statusHolder) {
        if (SystemRepos.isFullSyncRepo(fsItem.getRepoKey())) {
            if (!"_system_".equals(securityService.currentUsername())) {
                setStatusError("Deployment into " + fsItem.getRepoKey() + " repo is forbidden", statusHolder);
            }
        }
    }

    @Override
    public void assertDeleteRepoAllowed(String repoKey, MutableStatusHolder status) {
        if (SystemRepos.isFullSyncRepo(repoKey)) {
            // Refused for every user, including _system_.
            status.error("Deletion of Full Sync Info repository " + repoKey + " is not allowed.", HttpStatus.SC_FORBIDDEN, log);
        }
    }

    @Override
    public void beforeDelete(VfsItem fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        // Deletes caused by a move are skipped here; copy and move requests go through
        // checkCopyMove instead.
        if (!ctx.isTriggeredByMove()) {
            String repoKey = fsItem.getRepoKey();
            // This check covers any repository flagged in SystemRepoConfig, not only Full Sync
            // Info ones.
            if (SystemRepos.SystemRepoConfig.isDeleteOnlyBySuperUser(repoKey)) {
                // Computed before the username test, so the AOL service is looked up even when the
                // user is _system_.
                boolean dashboardUser = isDashboardUser();
                boolean superUser = "_system_".equals(securityService.currentUsername()) || dashboardUser;
                if (!superUser) {
                    setStatusError("Deletion of artifacts from repository " + repoKey + " is not allowed.", statusHolder);
                }
            }
        }
    }

    @VisibleForTesting
    boolean isDashboardUser() {
        AolService aolService = ContextHelper.get().beanForType(AolService.class);
        // Both conditions must hold: a dashboard user counts only when running on AOL.
        return aolService.isAol() && aolService.isDashboardUser();
    }

    @Override
    public CopyMoveCheckResult checkCopyMove(VfsItem sourceItem, RepoPath targetRepoPath, MutableStatusHolder status) {

        // Because of the else-if, the target is checked only when the source is not a Full Sync
        // Info repository. A _system_ move out of one is allowed without looking at the target.
        if (SystemRepos.isFullSyncRepo(sourceItem.getRepoKey())) {
            if (!"_system_".equals(securityService.currentUsername())) {
                setStatusError("Copy/Move from " + sourceItem.getRepoKey() + " repo is forbidden", status);
                return CopyMoveCheckResult.REJECT;
            }
        } else if (SystemRepos.isFullSyncRepo(targetRepoPath.getRepoKey())) {
            if (!"_system_".equals(securityService.currentUsername())) {
                setStatusError("Copy/Move into " + targetRepoPath.getRepoKey() + " repo is forbidden", status);
                return CopyMoveCheckResult.REJECT;
            }
        }
        return CopyMoveCheckResult.ALLOW;
    }

    private void setStatusError(String errMsg, MutableStatusHolder statusHolder) {
        statusHolder.error(errMsg, HttpStatus.SC_FORBIDDEN,
                new CancelException(errMsg, HttpStatus.SC_FORBIDDEN), log);
    }

    @ConstructorProperties("securityService")
    public FullSyncStorageInterceptor(final SecurityService securityService) {
        this.securityService = securityService;
    }
}
