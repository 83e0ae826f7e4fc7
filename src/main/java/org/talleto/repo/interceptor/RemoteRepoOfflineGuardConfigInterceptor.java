package org.talleto.repo.interceptor;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RemoteRepositoryRepoTypeConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.service.RemoteRepoOfflineGuardService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Rejects remote repository config saves that the {@link RemoteRepoOfflineGuardService} blocks:
 * creating a repo on a blocked URL, changing a repo's URL to a blocked one, and setting an
 * offline repo back online. After a save, notifies the guard service of remote repo URL changes.
 */
@Slf4j
@Component
public class RemoteRepoOfflineGuardConfigInterceptor implements RepoConfigChangeInterceptor {

    private final RemoteRepoOfflineGuardService offlineGuardService;

    @Autowired
    public RemoteRepoOfflineGuardConfigInterceptor(RemoteRepoOfflineGuardService offlineGuardService) {
        this.offlineGuardService = offlineGuardService;
    }

    @Override
    public void onBeforeSave(RepoConfigChanges repoConfigChanges) {
        // Each rejection throws IllegalArgumentException, so the first blocked change aborts the
        // whole save. Creates are checked before updates.
        for (RepoConfigChange change :
                repoConfigChanges.filterBy(RepoConfigChange.ConfigAction.REPO_CREATE, RepoDetailsType.REMOTE)) {
            rejectCreateIfUrlBlocked(change);
        }

        for (RepoConfigChange change :
                repoConfigChanges.filterBy(RepoConfigChange.ConfigAction.REPO_UPDATE, RepoDetailsType.REMOTE)) {
            // The URL check runs first. An update that both changes the URL and sets the repo
            // online is rejected with the URL message if both checks would block.
            rejectUpdateIfUrlBlocked(change);
            rejectReonlineIfGuardStillMatches(change);
        }
    }

    /**
     * Only updates are reported here; newly created remote repos produce no URL-change
     * notification.
     */
    public void onAfterSave(RepoConfigChanges repoConfigChanges) {
        // Notify offline guard service that url has changed
        for (RepoConfigChange change :
                repoConfigChanges.filterBy(RepoConfigChange.ConfigAction.REPO_UPDATE, RepoDetailsType.REMOTE)) {
            notifyGuardOnUrlChange(change);
        }
    }

    private void rejectCreateIfUrlBlocked(RepoConfigChange change) {
        RemoteRepositoryRepoTypeConfig newType = remoteTypeConfig(change.getNewRepoConfig());
        // Null when the new config is not a RemoteRepoConfig, and such a create is not checked.
        if (newType == null) {
            return;
        }
        if (offlineGuardService.isCreateBlocked(change.getRepoKey(), newType.getUrl())) {
            throw new IllegalArgumentException("This repository cannot be created because its upstream traffic is being channeled through an unsupported integration. Contact ExampleVendor support for further discussion.");
        }
    }

    private void rejectUpdateIfUrlBlocked(RepoConfigChange change) {
        RemoteRepositoryRepoTypeConfig oldType = remoteTypeConfig(change.getOldRepoConfig());
        RemoteRepositoryRepoTypeConfig newType = remoteTypeConfig(change.getNewRepoConfig());
        // Changes where either side is not a remote config pass without a check.
        if (oldType == null || newType == null) {
            return;
        }
        if (offlineGuardService.isUpdateUrlBlocked(change.getRepoKey(), oldType.getUrl(), newType.getUrl())) {
            throw new IllegalArgumentException("This repository's URL cannot be changed because the new URL routes through an unsupported integration. Contact ExampleVendor support for further discussion.");
        }
    }

    /**
     * Re-online gate: rejects an offline=true → offline=false save when the offline guard
     * service reports re-online as blocked for the repo.
     */
    private void rejectReonlineIfGuardStillMatches(RepoConfigChange change) {
        RemoteRepositoryRepoTypeConfig oldType = remoteTypeConfig(change.getOldRepoConfig());
        RemoteRepositoryRepoTypeConfig newType = remoteTypeConfig(change.getNewRepoConfig());
        if (oldType == null || newType == null) {
            return;
        }
        // Only the offline=true → offline=false transition is gated.
        if (!oldType.isOffline() || newType.isOffline()) {
            return;
        }
        final String repoKey = change.getRepoKey();
        // Judged on the new URL, so a re-online save that also changes the URL is checked against
        // the URL being saved.
        if (offlineGuardService.isReonlineBlocked(repoKey, newType.getUrl())) {
            throw new IllegalArgumentException("This repository cannot be set online because its upstream traffic is being channeled through an unsupported integration. Contact ExampleVendor support for further discussion.");
        }
    }

    /**
     * Notifies the offline guard service of the repo's new {@code url} after a successful save.
     * No-op when the URL is unchanged or either side isn't a remote repo. Failures are logged
     * and not rethrown.
     */
    private void notifyGuardOnUrlChange(RepoConfigChange change) {
        RemoteRepositoryRepoTypeConfig oldType = remoteTypeConfig(change.getOldRepoConfig());
        RemoteRepositoryRepoTypeConfig newType = remoteTypeConfig(change.getNewRepoConfig());
        if (oldType == null || newType == null) {
            return;
        }
        String newUrl = newType.getUrl();
        // Objects.equals treats two null URLs as unchanged, so no notification is sent then.
        if (Objects.equals(oldType.getUrl(), newUrl)) {
            return;
        }
        // Exceptions are caught so that one failing notification does not stop the loop from
        // notifying later changes after the save has completed.
        try {
            offlineGuardService.onRemoteRepoUrlChanged(change.getRepoKey(), newUrl);
        } catch (Exception e) {
            log.warn("Offline guard URL-change hook failed for repo '{}'", change.getRepoKey(), e);
        }
    }

    private static RemoteRepositoryRepoTypeConfig remoteTypeConfig(RepoConfig repoConfig) {
        // The pattern match also yields null for a null config, so callers need only one null
        // check.
        return repoConfig instanceof RemoteRepoConfig remote
                ? remote.getRepoTypeConfig()
                : null;
    }
}
