package org.talleto.intransit.interceptor;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpStatus;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.release.bundle.ReleaseBundleAddon;
import org.talleto.addon.release.bundle.exception.ReleaseBundleArtifactValidationException;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.ConstantValues;
import org.talleto.common.status.MutableStatusHolder;
import org.talleto.exception.CancelException;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.release.bundle.ReleaseBundleUtils;
import org.talleto.repo.RepoPath;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.CopyMoveCheckResult;
import org.talleto.sapi.interceptor.context.BulkCopyMoveContext;
import org.jfrog.access.common.PermissionScope;
import org.jfrog.access.common.PermissionScopeResourceType;
import org.jfrog.access.common.v2.Action;
import org.springframework.stereotype.Component;

/**
 * Enforces restrictive rules on the _intransit system repository to ensure controlled access.
 * The _intransit repository is designed to store artifacts that are part of an release bundle,
 * allowing only specific actions:
 * <ul>
 *     <li>Deploying artifacts to _intransit is only permitted if the artifact is part of a  release bundle</li>
 *     <li>Deleting, modifying properties, or copying/moving is restricted except
 *     for the system user (internal operations) or with required scope token.</li>
 *     </ul>
 */
@Slf4j
@Component
@AllArgsConstructor
public class IntransitInterceptor extends StorageInterceptorAdapter {
    private AuthorizationService authorizationService;
    private SecurityService securityService;
    /**
     * A token with this scope passes every check the system user passes, except a copy or move
     * whose target is _intransit.
     */
    final static PermissionScope REQUIRED_SCOPE_TOKEN = PermissionScope.create(
            PermissionScopeResourceType.INTERNAL, "_intransit", "admin" , Action.EXECUTE);

    @Override
    public void beforeCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder) {
        RepoPath repoPath = fsItem.getRepoPath();
        if (!isIntransitRepo(repoPath)) {
            return;
        }
        // Folders are never checked, so folder creation in _intransit always passes.
        if (!fsItem.isFile()) { //we only control the interaction with files in _intransit
            return;
        }
        boolean enhancedSecurityIsOn = ConstantValues.enhancedDistributionRepoSecurityEnabled.getBoolean();
        // Passing this permission check does not skip the bundle membership check below. With
        // enhanced security off, every upload still goes through that check.
        if (enhancedSecurityIsOn && !isAllowedToAct("beforeCreate", repoPath.toString())){
            String errorMessage = "upload to _intransit is forbidden";
            statusHolder.error(errorMessage, HttpStatus.SC_FORBIDDEN, new CancelException(errorMessage, HttpStatus.SC_FORBIDDEN), log);
            // Rejected callers stop here, so bundle membership is not looked up for them.
            return;
        }
        validateArtifactPartOfBundle(repoPath, statusHolder);
    }

    /**
     * Validates that the uploaded artifact is part of a specified release bundle.
     *
     * @param repoPath     The repository path of the artifact being uploaded.
     * @param statusHolder The status holder to record any errors during validation.
     */
    private static void validateArtifactPartOfBundle(@NonNull RepoPath repoPath, @NonNull MutableStatusHolder statusHolder) {
        RepoPath targetRepoPath;
        Pair<String, String> releaseBundle;
        try {
            targetRepoPath = ReleaseBundleUtils.extractTargetPathFromIntransitPath(repoPath);
            releaseBundle = ReleaseBundleUtils.extractReleaseBundleNameAndVersionFromIntransitPath(repoPath);
        } catch (IllegalArgumentException e) {
            setUploadError(statusHolder);
            return;
        }
        try {
            // Both values are set here, because the catch above returns when parsing fails.
            boolean isPartOfBundle = getReleaseBundleAddon().isArtifactPartOfTargetBundle(
                    releaseBundle.getKey(), releaseBundle.getValue(), targetRepoPath.toPath());
            if(!isPartOfBundle) {
                setUploadError(statusHolder);
            }
        } catch (ReleaseBundleArtifactValidationException e) {
            String msg =  "Failed validating artifact %s which is taking part of the release bundle %s/%s".
                formatted(targetRepoPath.toPath(), releaseBundle.getKey(), releaseBundle.getValue());
            log.error(msg, e);
            // A lookup failure rejects with 500 rather than 403, because membership could not be
            // decided.
            statusHolder.error(msg, HttpStatus.SC_INTERNAL_SERVER_ERROR, new CancelException(msg, HttpStatus.SC_INTERNAL_SERVER_ERROR), log);
        }
    }

    private static void setUploadError(@NonNull MutableStatusHolder statusHolder) {
        String errorMessage =  "upload to _intransit is only allowed for artifacts that are part of a release bundle";
        statusHolder.error(errorMessage, HttpStatus.SC_FORBIDDEN,
            new CancelException(errorMessage, HttpStatus.SC_FORBIDDEN), log);
    }

    @Override
    public void assertDeletePathAllowed(RepoPath pathToDelete, MutableStatusHolder statusHolder) {
        // Check if the repository is the intransit repository
        if (!isIntransitRepo(pathToDelete)) return;

        // Check if enhanced repo security is enabled
        boolean enhancedSecurityEnabled = ConstantValues.enhancedDistributionRepoSecurityEnabled.getBoolean();
        // Unlike uploads, deletes from _intransit are not restricted at all when enhanced security
        // is off.
        if (!enhancedSecurityEnabled) {
            return;
        }

        // Validate if the action is allowed
        if (isAllowedToAct("assertDeletePathAllowed", pathToDelete.toString())) {
            return;
        }

        // The action is not allowed
        String errorMessage = "external operations on _intransit are forbidden";
        statusHolder.error(errorMessage, HttpStatus.SC_FORBIDDEN, new CancelException(errorMessage, HttpStatus.SC_FORBIDDEN), log);
    }

    @Override
    public CopyMoveCheckResult checkCopyMove(VfsItem<? extends ItemInfo> sourceItem,
                                             RepoPath targetRepoPath,
                                             MutableStatusHolder statusHolder) {
        // The single-item check returns REJECT and also records the error in the status holder.
        return validateCopyMove(sourceItem, targetRepoPath, statusHolder, "isCopyOrMoveAllowed", "copy/move");
    }

    @Override
    public void beforeCopyFiles(@NonNull BulkCopyMoveContext context) {
        MutableStatusHolder statusHolder = context.getStatusHolder();
        List<VfsItem<? extends ItemInfo>> sourceItems = context.getSourceItems();
        List<RepoPath> targetRepoPaths = context.getTargetRepoPaths();
        // Pairs sources with targets by index, so targetRepoPaths must be at least as long as
        // sourceItems. Every pair is checked, and all rejections accumulate in the shared status
        // holder.
        for (int i = 0; i < sourceItems.size(); i++) {
            validateCopyMove(sourceItems.get(i), targetRepoPaths.get(i), statusHolder, "beforeCopyFiles", "copying");
        }
    }

    @Override
    public void beforeMoveFiles(@NonNull BulkCopyMoveContext context) {
        MutableStatusHolder statusHolder = context.getStatusHolder();
        List<VfsItem<? extends ItemInfo>> sourceItems = context.getSourceItems();
        List<RepoPath> targetRepoPaths = context.getTargetRepoPaths();
        for (int i = 0; i < sourceItems.size(); i++) {
            validateCopyMove(sourceItems.get(i), targetRepoPaths.get(i), statusHolder, "beforeMoveFiles", "moving");
        }
    }

    @Override
   public void beforeMove(VfsItem<? extends ItemInfo> sourceItem,
                                         org.talleto.repo.RepoPath targetRepoPath,
                                         MutableStatusHolder statusHolder,
                                         Properties moveProperties) {
        // The move properties play no part in the decision.
        validateCopyMove(sourceItem, targetRepoPath, statusHolder, "beforeMove", "moving");
    }

    @Override
    public void beforePropertyCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String name, String... values) {
        // The property name and values are ignored. Any property change on an _intransit item gets
        // the same check.
        validatePropChange(fsItem, statusHolder);
    }

    @Override
    public void beforePropertyDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String name) {
        validatePropChange(fsItem, statusHolder);
    }

    private void validatePropChange(@NonNull VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder) {
        if (!isIntransitRepo(fsItem.getRepoPath())) {
            return;
        }
        boolean enhancedRepoSecurityOn = ConstantValues.enhancedDistributionRepoSecurityEnabled.getBoolean();
        if (enhancedRepoSecurityOn && !isAllowedToAct("validatePropChange", fsItem.getRepoPath().toString())) {
            String errorStr = "modifying properties on an item from _intransit is forbidden";
            statusHolder.error(errorStr, HttpStatus.SC_FORBIDDEN, new CancelException(errorStr, HttpStatus.SC_FORBIDDEN), log);
        }
    }

    private boolean isSystemUser() {
        String currentUser = securityService.currentUsername();
        // Identified by username alone.
        return "_system_".equals(currentUser);
    }

    private boolean isIntransitRepo(@NonNull RepoPath repoPath) {
        String repoKey = repoPath.getRepoKey();
        // Exact, case-sensitive match on the repo key.
        return "_intransit".equals(repoKey);
    }

    /**
     * checks if the action may be allowed on the given path
     * @param entryPoint that is checking for validaty
     * @param path of the item that tries to act upon (copy/move/delete/etc)
     * @return true if allowed, false if not
     */
    private boolean isAllowedToAct(@NonNull String entryPoint, @NonNull String path) {
        boolean isSystemUser = isSystemUser();
        // The system user is checked first, so its calls never consult the access token.
        if (isSystemUser) {
            //internal/async service calls
            log.debug("{} is triggered on item: {} by system user. will not block", entryPoint, path);
            return true;
        }
        boolean hasOverrideScope = authorizationService.isGrantedByAccessToken(REQUIRED_SCOPE_TOKEN);
        if (hasOverrideScope) {
            log.debug("{} is triggered on an item: {} with the required scope token. Will not block", entryPoint, path);
            return true;
        }

        return false;
    }

    /**
     * Validates copy or move operations based on the sourceItem and targetRepoPath.
     * Depending on whether the source or the target repository is '_intransit', the method will apply different restriction rules.
     */
    private CopyMoveCheckResult validateCopyMove(@NonNull VfsItem<? extends ItemInfo> sourceItem,
                                                 @NonNull RepoPath targetRepoPath,
                                                 @NonNull MutableStatusHolder statusHolder,
                                                 @NonNull String invokingMethodName,
                                                 @NonNull String operation) {
        boolean enhancedSecurityIsOn = ConstantValues.enhancedDistributionRepoSecurityEnabled.getBoolean();
        // With enhanced security off, copy and move are allowed in every direction, including into
        // _intransit.
        if (!enhancedSecurityIsOn) {
            return CopyMoveCheckResult.ALLOW;
        }
        boolean allowed;
        boolean isSourceInTransit = isIntransitRepo(sourceItem.getRepoPath());
        boolean isTargetInTransit = isIntransitRepo(targetRepoPath);
        if (!isSourceInTransit && !isTargetInTransit) {
            // Neither source nor target is in _intransit, allow the operation
            allowed = true;
        } else if (isSourceInTransit && !isTargetInTransit && isAllowedToAct(invokingMethodName, sourceItem.getRepoPath().toString())) {
            // Source is in _intransit and target is not, allowed for the system user or with the required scope token
            allowed = true;
        } else if (isTargetInTransit && isSystemUser()) {
            // Target is in _intransit, only allow for system user
            allowed = true;
        } else {
            // This is also reached when the source is _intransit and permission fails. The target
            // branch cannot allow such a case, because a system user would already have passed the
            // source branch.
            allowed = false;
        }
        if (!allowed) {
            String errorMessage = operation + " to/from _intransit is forbidden";
            statusHolder.error(errorMessage, HttpStatus.SC_FORBIDDEN, new CancelException(errorMessage, HttpStatus.SC_FORBIDDEN), log);
        }
        // The status holder error and the returned result always agree.
        return allowed ? CopyMoveCheckResult.ALLOW : CopyMoveCheckResult.REJECT;
    }

    @NonNull
    private static ReleaseBundleAddon getReleaseBundleAddon() {
        // Fetched from the context on each call, because this static method cannot reach the
        // injected fields.
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        return addonsManager.addonByType(ReleaseBundleAddon.class);
    }
}
