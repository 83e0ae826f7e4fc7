/*
 * Strips redirect settings from new and updated repository configs that the current deployment may
 * not use, before they are saved. onBeforeSave pulls the created or updated local, federated and
 * remote configs out of the change map through getNewRepoConfigsByType. It then passes the same
 * three lists first to the download-redirect check and then to the CDN-redirect check. Neither
 * check throws: each logs a warning and nulls the offending setting on the config objects returned
 * by getNewRepoConfig, so the save goes ahead with the feature turned off.
 */
package org.talleto.repo.interceptor.config;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.talleto.addon.AddonsManager;
import org.talleto.api.config.CentralConfigService;
import org.talleto.entitlement.EntitlementType;
import org.talleto.model.FederatedRepoConfig;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.util.AolUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RedirectConfigInterceptor implements RepoConfigChangeInterceptor {
    private static final Logger log = LoggerFactory.getLogger(RedirectConfigInterceptor.class);

    /**
     * Answers whether the download-redirect entitlement is granted.
     */
    private final AddonsManager addonsManager;
    /**
     * Used only to skip the download-redirect check until the config context has been created.
     */
    private final CentralConfigService configService;

    @Autowired
    public RedirectConfigInterceptor(AddonsManager addonsManager, CentralConfigService configService) {
        this.addonsManager = addonsManager;
        this.configService = configService;
    }

    @Override
    public void onBeforeSave(Map<RepoDetailsType, List<RepoConfigChange>> mutableRepoConfigChanges) {
        // Each list holds only the created or updated configs of one type; deleted repos and types
        // absent from the map give empty lists, so the handlers below have nothing to do for them.
        List<LocalRepoConfig> newLocalRepos = getNewRepoConfigsByType(mutableRepoConfigChanges, RepoDetailsType.LOCAL, LocalRepoConfig.class);
        List<FederatedRepoConfig> newFederatedRepos = getNewRepoConfigsByType(mutableRepoConfigChanges, RepoDetailsType.FEDERATED, FederatedRepoConfig.class);
        List<RemoteRepoConfig> newRemoteRepos = getNewRepoConfigsByType(mutableRepoConfigChanges, RepoDetailsType.REMOTE, RemoteRepoConfig.class);
        handleDownloadRedirectRepos(newLocalRepos, newFederatedRepos, newRemoteRepos);
        handleCdnRedirectRepos(newLocalRepos, newFederatedRepos, newRemoteRepos);
    }

    /**
     * CDN redirect is kept only where AolUtils.isAol() is true; elsewhere every new config flagged
     * isCdnRedirect loses its CDN redirect config.
     */
    private void handleCdnRedirectRepos(List<LocalRepoConfig> newLocalRepos, List<FederatedRepoConfig> newFederatedRepos,
                                        List<RemoteRepoConfig> newRemoteRepos) {
        List<LocalRepoConfig> localCdnRepoConfigs = newLocalRepos.stream()
                .filter(repo -> repo.getRepoTypeConfig().isCdnRedirect())
                .collect(Collectors.toList());
        List<FederatedRepoConfig> federatedCdnRepoConfigs = newFederatedRepos.stream()
                .filter(repo -> repo.getRepoTypeConfig().isCdnRedirect())
                .collect(Collectors.toList());
        List<RemoteRepoConfig> remoteCdnRepoConfigs = newRemoteRepos.stream()
                .filter(repo -> repo.getRepoTypeConfig().isCdnRedirect())
                .collect(Collectors.toList());
        // One warning covers all three lists: it fires when at least one config of any type asks
        // for CDN redirect and AolUtils.isAol() is false. For example, one remote CDN repo and no
        // local or federated ones still logs once and clears only that remote config.
        if (!(localCdnRepoConfigs.isEmpty() && federatedCdnRepoConfigs.isEmpty() && remoteCdnRepoConfigs.isEmpty()) && !AolUtils.isAol()) {
            log.warn("CDN redirect feature is only enabled on AOL!");
            if (!localCdnRepoConfigs.isEmpty()) {
                localCdnRepoConfigs.forEach(repo -> repo.getRepoTypeConfig().setCdnRedirectRepoConfig(null));
            }
            if (!federatedCdnRepoConfigs.isEmpty()) {
                federatedCdnRepoConfigs.forEach(repo -> repo.getRepoTypeConfig().setCdnRedirectRepoConfig(null));
            }
            if (!remoteCdnRepoConfigs.isEmpty()) {
                remoteCdnRepoConfigs.forEach(repo -> repo.getRepoTypeConfig().setCdnRedirectRepoConfig(null));
            }
        }
    }

    @Nonnull
    private void handleDownloadRedirectRepos(List<LocalRepoConfig> newLocalRepos, List<FederatedRepoConfig> newFederatedRepos,
                                             List<RemoteRepoConfig> newRemoteRepos) {
        List<LocalRepoConfig> localRedirectRepoConfigs = newLocalRepos.stream()
                .filter(repo -> repo.getRepoTypeConfig().isDownloadRedirect())
                .collect(Collectors.toList());
        List<FederatedRepoConfig> federatedRedirectRepoConfigs = newFederatedRepos.stream()
                .filter(repo -> repo.getRepoTypeConfig().isDownloadRedirect())
                .collect(Collectors.toList());
        List<RemoteRepoConfig> remoteRedirectRepoConfigs = newRemoteRepos.stream()
                .filter(repo -> repo.getRepoTypeConfig().isDownloadRedirect())
                .collect(Collectors.toList());
        // Before the config context exists the entitlement is not consulted and redirect settings
        // are left as they are. After that, a missing entitlement clears the download redirect
        // config on each flagged config of all three types, after a single warning when any is
        // flagged.
        if (configService.isContextCreated()
                && !addonsManager.isEntitled(EntitlementType.BINARY_PROVIDER_DOWNLOAD_REDIRECT_MIX)) {
            if (!localRedirectRepoConfigs.isEmpty() || !remoteRedirectRepoConfigs.isEmpty() || !federatedRedirectRepoConfigs.isEmpty()) {
                log.warn("Redirect feature is only enabled with Enterprise plus or Edge license!");
            }
            if (!localRedirectRepoConfigs.isEmpty()) {
                localRedirectRepoConfigs.forEach(repo -> repo.getRepoTypeConfig().setDownloadRedirectConfig(null));
            }
            if (!federatedRedirectRepoConfigs.isEmpty()) {
                federatedRedirectRepoConfigs.forEach(repo -> repo.getRepoTypeConfig().setDownloadRedirectConfig(null));
            }
            if (!remoteRedirectRepoConfigs.isEmpty()) {
                remoteRedirectRepoConfigs.forEach(repo -> repo.getRepoTypeConfig().setDownloadRedirectConfig(null));
            }
        }
    }

    /**
     * Keeps one type's REPO_CREATE and REPO_UPDATE changes and casts each new config to
     * configType; a new config of another class makes cast throw ClassCastException. Example:
     * LOCAL mapped to [create a, delete b, update c] returns the new configs of a and c.
     */
    @Nonnull
    private <T> List<T> getNewRepoConfigsByType(Map<RepoDetailsType, List<RepoConfigChange>> repoConfigChanges,
                                                RepoDetailsType type, Class<T> configType) {
        List<RepoConfigChange> repoConfigChangesOfType = repoConfigChanges.getOrDefault(type, List.of());
        return repoConfigChangesOfType.stream()
                .filter(repoConfigChange -> RepoConfigChange.ConfigAction.REPO_CREATE.equals(repoConfigChange.getConfigAction())
                        || RepoConfigChange.ConfigAction.REPO_UPDATE.equals(repoConfigChange.getConfigAction()))
                .map(repoConfigChange -> configType.cast(repoConfigChange.getNewRepoConfig()))
                .collect(Collectors.toList());
    }
}
