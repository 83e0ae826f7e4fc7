/*
 * Applies default settings to newly created remote repositories just before their configuration is
 * saved. onBeforeSave picks out the remote-repository create changes from the batch, then runs
 * every injected PackageRemoteRepoSettingsProvider that both supports the repo's package type and
 * applies to its configuration. Providers change the new RemoteRepoConfig in place, so their edits
 * become part of what is saved. Providers run in the order of the injected list, and a later one
 * sees the edits of an earlier one.
 */
package org.talleto.ph.repo.interceptor;

import java.util.List;

import org.talleto.model.RemoteRepoConfig;
import org.talleto.ph.repo.provider.PackageRemoteRepoSettingsProvider;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.repo.interceptor.RepoConfigChanges;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PackageRemoteRepoConfigurationInterceptor implements RepoConfigChangeInterceptor {

    private final List<PackageRemoteRepoSettingsProvider> settingsProviders;

    @Autowired
    public PackageRemoteRepoConfigurationInterceptor(List<PackageRemoteRepoSettingsProvider> settingsProviders) {
        this.settingsProviders = settingsProviders;
    }

    @Override
    public void onBeforeSave(RepoConfigChanges repoConfigChanges) {
        // Only REPO_CREATE changes of REMOTE repositories get here, so updates and local or
        // virtual repos are left untouched and the cast below is to a remote config.
        repoConfigChanges.filterBy(RepoConfigChange.ConfigAction.REPO_CREATE, RepoDetailsType.REMOTE)
                .forEach(change -> {
                    RemoteRepoConfig remoteConfig = (RemoteRepoConfig) change.getNewRepoConfig();
                    settingsProviders.stream()
                            .filter(provider -> shouldApplyProvider(provider, remoteConfig))
                            .forEach(provider -> provider.applySettings(remoteConfig));
                });
    }

    private boolean shouldApplyProvider(PackageRemoteRepoSettingsProvider provider, RemoteRepoConfig remoteConfig) {
        return remoteConfig != null && provider.isPackageTypeSupported(remoteConfig) && provider.isApplicable(remoteConfig);
    }
}
