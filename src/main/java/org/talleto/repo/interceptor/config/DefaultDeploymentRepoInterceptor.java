/*
 * Checks virtual repository create and update changes before they are saved, so that a virtual
 * repository's default deployment repository stays among its repository references. onBeforeSave
 * picks the VIRTUAL changes whose action is create or update and hands them to the validator. The
 * validator runs two checks per change and throws IllegalArgumentException on the first violation,
 * so one bad change rejects the whole save. The first check covers setting or changing the default
 * reference. The second, run only for updates, covers dropping the current default from the
 * reference list.
 */
package org.talleto.repo.interceptor.config;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.springframework.stereotype.Component;

/**
 * Validation interceptor to ensure data integrity of the virtual repositories relating to
 * their default deployment repositories references.
 */
@Component
public class DefaultDeploymentRepoInterceptor implements RepoConfigChangeInterceptor {

    @Override
    public void onBeforeSave(Map<RepoDetailsType, List<RepoConfigChange>> mutableRepoConfigChanges) {
        // A missing VIRTUAL entry yields an empty list, so nothing is validated. Delete changes
        // and any other action are filtered out.
        List<RepoConfigChange> virtualRepoUpdateChanges =
                mutableRepoConfigChanges.getOrDefault(RepoDetailsType.VIRTUAL, List.of())
                        .stream()
                        .filter(this::isCreateOrUpdate)
                        .toList();
        validateDefaultDeploymentRepoIncludesInRepoRefs(virtualRepoUpdateChanges);
    }

    @VisibleForTesting
    void validateDefaultDeploymentRepoIncludesInRepoRefs(List<RepoConfigChange> virtualRepoUpdateChanges) {
        for (RepoConfigChange repoConfigChange : virtualRepoUpdateChanges) {
            // The casts assume every change filed under VIRTUAL carries VirtualRepoConfig values.
            // Either side may be null, which the helpers handle.
            VirtualRepoConfig oldVirtualRepoConfig = (VirtualRepoConfig) repoConfigChange.getOldRepoConfig();
            VirtualRepoConfig newVirtualRepoConfig = (VirtualRepoConfig) repoConfigChange.getNewRepoConfig();
            validateDefaultDeploymentRepoRef(oldVirtualRepoConfig, newVirtualRepoConfig);
            // The two checks cover both directions: a changed default must be referenced, and an
            // unchanged default cannot lose its reference. Example: refs [a, b] with default a,
            // updated to refs [b] with default a, passes the first check because the default is
            // unchanged, then fails the second.
            if (RepoConfigChange.ConfigAction.REPO_UPDATE.equals(repoConfigChange.getConfigAction())) {
                validateRepoRefRemoval(oldVirtualRepoConfig, newVirtualRepoConfig);
            }
        }
    }

    private void validateDefaultDeploymentRepoRef(VirtualRepoConfig oldVirtualRepoConfig, VirtualRepoConfig newVirtualRepoConfig) {
        // On create the old config is null, so the change always counts as related and the new
        // default is checked.
        if (newVirtualRepoConfig == null || isChangeUnrelatedToDefaultDeploymentRepo(oldVirtualRepoConfig, newVirtualRepoConfig)) {
            return;
        }

        String newDefaultDeploymentRepoRef = newVirtualRepoConfig.getRepoTypeConfig().getDefaultDeploymentRepoRef();
        // A blank default means none is set and is accepted. Example: refs [a, b] with default c
        // throws.
        if (StringUtils.isNotBlank(newDefaultDeploymentRepoRef) &&
                !containsRepoRef(newVirtualRepoConfig, newDefaultDeploymentRepoRef)) {
            throw new IllegalArgumentException(String.format("Cannot set repository reference '%s' as the default " +
                    "deployment repository for virtual repository '%s' since it is not included in the repository references",
                    newDefaultDeploymentRepoRef, newVirtualRepoConfig.getKey()));
        }
    }

    private boolean isChangeUnrelatedToDefaultDeploymentRepo(VirtualRepoConfig oldVirtualRepoConfig, VirtualRepoConfig newVirtualRepoConfig) {
        if (oldVirtualRepoConfig != null) {
            String newDefaultDeploymentRepoRef = newVirtualRepoConfig.getRepoTypeConfig().getDefaultDeploymentRepoRef();
            String oldDefaultDeploymentRepoRef = oldVirtualRepoConfig.getRepoTypeConfig().getDefaultDeploymentRepoRef();
            // StringUtils.equals treats two nulls as equal, so a default left unset on both sides
            // is skipped.
            return StringUtils.equals(newDefaultDeploymentRepoRef, oldDefaultDeploymentRepoRef);
        }
        return false;
    }

    private void validateRepoRefRemoval(VirtualRepoConfig oldVirtualRepoConfig, VirtualRepoConfig newVirtualRepoConfig) {
        if (oldVirtualRepoConfig == null || newVirtualRepoConfig == null) {
            return;
        }
        String defaultDeploymentRepoRef = newVirtualRepoConfig.getRepoTypeConfig().getDefaultDeploymentRepoRef();
        if (StringUtils.isBlank(defaultDeploymentRepoRef)) {
            return;
        }

        // Only a reference that was present before and is missing now counts. If the default was
        // never in the old list, this check stays silent and the earlier check is the one that
        // applies.
        boolean missingRepoRef = containsRepoRef(oldVirtualRepoConfig, defaultDeploymentRepoRef) &&
                !containsRepoRef(newVirtualRepoConfig, defaultDeploymentRepoRef);
        if (missingRepoRef) {
            throw new IllegalArgumentException(String.format("Cannot remove repository reference '%s' since it is " +
                    "defined as the default deployment repository for the virtual repository '%s'",
                    defaultDeploymentRepoRef, newVirtualRepoConfig.getKey()));
        }
    }

    private boolean isCreateOrUpdate(RepoConfigChange repoConfigChange) {
        // Used as the stream filter in onBeforeSave.
        return RepoConfigChange.ConfigAction.REPO_CREATE.equals(repoConfigChange.getConfigAction()) ||
                RepoConfigChange.ConfigAction.REPO_UPDATE.equals(repoConfigChange.getConfigAction());
    }

    private boolean containsRepoRef(VirtualRepoConfig virtualRepoConfig, String repoRef) {
        // Exact, case-sensitive list membership.
        return virtualRepoConfig.getRepoTypeConfig().getRepositoryRefs().contains(repoRef);
    }
}
