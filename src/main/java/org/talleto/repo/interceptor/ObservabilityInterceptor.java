/*
 * Guards Observability system repositories and delete-restricted system repositories against user
 * actions. It blocks deployments into, and copies or moves out of or into, Observability repos for
 * anyone but the "_system_" user, and it blocks deleting an Observability repo outright. Artifacts
 * in repos marked delete-only-by-super-user may be deleted only by "_system_" or a dashboard user.
 * Every rejection goes through setStatusWarn, which records a 403 warning with a CancelException
 * on the status holder; nothing is thrown here.
 */
package org.talleto.repo.interceptor;

import com.google.common.annotations.VisibleForTesting;

import lombok.RequiredArgsConstructor;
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
@RequiredArgsConstructor
public class ObservabilityInterceptor extends StorageInterceptorAdapter {

    /**
     * Starts with a space because it is appended directly after a repo key, e.g. "Deployment into
     * <key> repo is forbidden".
     */
    public static final String REPO_IS_FORBIDDEN = " repo is forbidden";
    private final SecurityService securityService;

    @Override
    public void beforeCreate(VfsItem fsItem, MutableStatusHolder statusHolder) {
        // Only the username is compared, so any other user is warned here, admins included.
        if (SystemRepos.isObservabilityRepo(fsItem.getRepoKey()) &&
                !"_system_".equals(securityService.currentUsername())) {
            String errMsg = "Deployment into " + fsItem.getRepoKey() + REPO_IS_FORBIDDEN;
            setStatusWarn(errMsg, statusHolder);
        }
    }

    @Override
    public void assertDeleteRepoAllowed(String repoKey, MutableStatusHolder status) {
        // Applies to every user; unlike the item checks there is no "_system_" exemption.
        if (SystemRepos.isObservabilityRepo(repoKey)) {
            String message = "Deletion of Observability repository " + repoKey + " is not allowed.";
            setStatusWarn(message, status);
        }
    }

    @Override
    public void beforeDelete(VfsItem fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        // Deletes issued as part of a move return early; the move itself is checked by
        // checkCopyMove.
        if (ctx.isTriggeredByMove()) {
            return;
        }
        String repoKey = fsItem.getRepoKey();
        // Repos not configured as delete-only-by-super-user are not restricted by this
        // interceptor.
        if (!SystemRepos.SystemRepoConfig.isDeleteOnlyBySuperUser(repoKey)) {
            return;
        }

        boolean isDashboardUser = isDashboardUser();
        // Here "super user" means either the "_system_" user or a dashboard user.
        boolean isSuperUser = "_system_".equals(securityService.currentUsername())
                || isDashboardUser;
        if (!isSuperUser) {
            String message = "Deletion of artifacts from repository " + repoKey + " is not allowed.";
            setStatusWarn(message, statusHolder);
        }
    }

    /**
     * Package-private so tests can override it. AolService is looked up from the context on each
     * call rather than injected, and both flags must be true.
     */
    @VisibleForTesting
    boolean isDashboardUser() {
        AolService aolService = ContextHelper.get().beanForType(AolService.class);
        return aolService.isAol() && aolService.isDashboardUser();
    }

    @Override
    public CopyMoveCheckResult checkCopyMove(VfsItem sourceItem, RepoPath targetRepoPath, MutableStatusHolder status) {
        // The source is checked before the target, so a copy between two Observability repos
        // records only the "Copy/Move from" message.
        if (SystemRepos.isObservabilityRepo(sourceItem.getRepoKey()) &&
                !"_system_".equals(securityService.currentUsername())) {
            String errMsg = "Copy/Move from " + sourceItem.getRepoKey() + REPO_IS_FORBIDDEN;
            setStatusWarn(errMsg, status);
            return CopyMoveCheckResult.REJECT;
        } else if (SystemRepos.isObservabilityRepo(targetRepoPath.getRepoKey()) &&
                !"_system_".equals(securityService.currentUsername())) {
            String errMsg = "Copy/Move into " + targetRepoPath.getRepoKey() + REPO_IS_FORBIDDEN;
            setStatusWarn(errMsg, status);
            return CopyMoveCheckResult.REJECT;
        }

        return CopyMoveCheckResult.ALLOW;
    }

    /**
     * All rejections in this class use the same 403 status and wrap the message in a
     * CancelException carrying that status.
     */
    private void setStatusWarn(String errMsg, MutableStatusHolder statusHolder) {
        statusHolder.warn(errMsg, HttpStatus.SC_FORBIDDEN, new CancelException(errMsg, HttpStatus.SC_FORBIDDEN), log);
    }

}
