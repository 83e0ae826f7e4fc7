package org.talleto.repo.interceptor.config;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.config.ConfigurationException;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.repo.interceptor.modle.AllowedRemoteUrlsConfig;
import org.talleto.repo.remote.interceptor.RemoteRepoInterceptor;
import org.talleto.service.ProhibitedUrlsService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validates a remote repository URL against the allowed remote URLs configured per package type.
 * <p>
 * On create/update of a remote repo whose url field changed or that is being taken online, the URL is
 * checked against the allowed URLs of its package type. If it isn't allowed and dry-run is disabled
 * the save is blocked with a ConfigurationException.
 * <p>
 * When dry-run is enabled the violation is only logged and the save is allowed.
 *
 * @see org.talleto.repo.interceptor.modle.AllowedRemoteUrlsConfig
 * @see org.talleto.service.ProhibitedUrlsService
 */
@Slf4j
@Component
public class RemoteReposInvalidUrlInterceptor implements RepoConfigChangeInterceptor, RemoteRepoInterceptor {

    private ProhibitedUrlsService prohibitedUrlsService;

    @Autowired
    public void setProhibitedUrlsService(ProhibitedUrlsService prohibitedUrlsService) {
        this.prohibitedUrlsService = prohibitedUrlsService;
    }

    /**
     * On-save validation: blocks the save when a changed remote repository URL, or the URL of a repo
     * being taken online, is not allowed for its package type.
     */
    @Override
    public void onBeforeSave(final Map<RepoDetailsType, List<RepoConfigChange>> mutableRepoConfigChanges) {
        // Filters run in this order: create or update, then URL change or going online, then
        // configs with a null new value are dropped. The first disallowed URL throws, and later
        // repos are not checked.
        mutableRepoConfigChanges.getOrDefault(RepoDetailsType.REMOTE, List.of())
                .stream()
                .filter(this::isCreateOrUpdate)
                .filter(this::isRelevantChange)
                .map(this::extractRemoteRepoConfig)
                .filter(Objects::nonNull)
                .forEach(this::validateRemoteRepoUrl);
    }

    /**
     * On-download check: returns false when the configured URL of the remote repo
     * is not allowed for its package type, so the download is blocked.
     */
    @Override
    public boolean isRemoteDownloadAllowed(RemoteRepoConfig repoConfig, RepoPath remoteRepoPath) {
        // Uses the same rule as on save, but applies it to the stored config on every download
        // whether or not the URL changed. Dry-run still lets the download through.
        return shouldAllowUrl(repoConfig);
    }

    private void validateRemoteRepoUrl(RemoteRepoConfig remoteRepoConfig) {
        if (!shouldAllowUrl(remoteRepoConfig)) {
            String url = remoteRepoConfig.getRepoTypeConfig().getUrl();
            throw new ConfigurationException(
                    String.format("The URL '%s' isn\u2019t valid for '%s' repositories. " +
                            "Enter a valid URL for the repository '%s'.",
                            url,
                            remoteRepoConfig.getPackageType(),
                            remoteRepoConfig.getKey()
                    ));
        }
    }

    /**
     * Core decision: true if the URL is allowed (always true for null URL, feature disabled,
     * or URL not allowed + dry-run is on), false otherwise.
     */
    private boolean shouldAllowUrl(RemoteRepoConfig repoConfig) {
        AllowedRemoteUrlsConfig config = prohibitedUrlsService.getAllowedRemoteUrlsConfig();

        // Feature disabled: no config -> no validation
        if (config == null) {
            return true;
        }

        // Get URL to validate
        String url = repoConfig.getRepoTypeConfig() != null
                ? repoConfig.getRepoTypeConfig().getUrl()
                : null;

        // Skip validation for null URLs
        if (url == null) {
            return true;
        }

        // Only a URL that fails isUrlAllowed reaches the dry-run check, so allowed URLs are never
        // logged.
        RepoType packageType = repoConfig.getPackageType();
        if (config.isUrlAllowed(url, packageType)) {
            return true;
        }

        if (isDryRun()) {
            log.debug("[DRY-RUN] URL '{}' is not allowed for package type '{}' in repo '{}'",
                    url, packageType, repoConfig.getKey());
            return true;
        }

        // Logged at error level on both the save path and the download path, once per call.
        log.error("URL '{}' is not allowed for package type '{}' in repo '{}'",
                url, packageType, repoConfig.getKey());
        return false;
    }

    /**
     * Dry-run flag: true means log-only, save/download is never blocked.
     * Package-private so tests can override it without touching ConstantValues.
     */
    @VisibleForTesting
    boolean isDryRun() {
        return ConstantValues.allowedRemoteUrlsDryRun.getBoolean();
    }

    /**
     * Only validate when the url field actually changes or the repo is being taken online.
     * Other field-only changes are not URL rewrites and hence out of scope.
     */
    @VisibleForTesting
    boolean isRelevantChange(RepoConfigChange change) {
        return isUrlChange(change) || isBeingTakenOnline(change);
    }

    @VisibleForTesting
    boolean isUrlChange(RepoConfigChange change) {
        RemoteRepoConfig oldConfig = (RemoteRepoConfig) change.getOldRepoConfig();
        RemoteRepoConfig newConfig = (RemoteRepoConfig) change.getNewRepoConfig();

        if (oldConfig == null || newConfig == null) {
            return true; // Nothing to compare, always validate
        }

        // A missing repoTypeConfig counts as a null URL. With Objects.equals, null to null is
        // unchanged, while null to "x" is a change.
        String oldUrl = oldConfig.getRepoTypeConfig() != null ? oldConfig.getRepoTypeConfig().getUrl() : null;
        String newUrl = newConfig.getRepoTypeConfig() != null ? newConfig.getRepoTypeConfig().getUrl() : null;

        return !Objects.equals(oldUrl, newUrl);
    }

    /**
     * Returns true when the change sets offline=false (taking the repo back online) on a repo
     * that was previously offline=true. In that case the existing URL is validated
     * even though the URL itself did not change.
     */
    @VisibleForTesting
    boolean isBeingTakenOnline(RepoConfigChange change) {
        RemoteRepoConfig oldConfig = (RemoteRepoConfig) change.getOldRepoConfig();
        RemoteRepoConfig newConfig = (RemoteRepoConfig) change.getNewRepoConfig();

        // Without both configs there is no offline-to-online transition. A change missing either
        // config is already validated through isUrlChange, which returns true.
        if (oldConfig == null || newConfig == null) {
            return false;
        }

        // A missing repoTypeConfig makes wasOffline false on the old side and isNowOnline false on
        // the new side.
        boolean wasOffline = oldConfig.getRepoTypeConfig() != null && oldConfig.getRepoTypeConfig().isOffline();
        boolean isNowOnline = newConfig.getRepoTypeConfig() != null && !newConfig.getRepoTypeConfig().isOffline();

        // For example, offline true to false returns true, while false to false and true to true
        // both return false.
        return wasOffline && isNowOnline;
    }

    @Nullable
    private RemoteRepoConfig extractRemoteRepoConfig(RepoConfigChange repoConfigChange) {
        return (RemoteRepoConfig) repoConfigChange.getNewRepoConfig();
    }

    /**
     * Deletes and any other action are never validated.
     */
    private boolean isCreateOrUpdate(RepoConfigChange change) {
        return RepoConfigChange.ConfigAction.REPO_CREATE.equals(change.getConfigAction())
                || RepoConfigChange.ConfigAction.REPO_UPDATE.equals(change.getConfigAction());
    }
}
