/*
 * Remote-repository settings provider that turns on 'Bypass HEAD Requests' for new npm remotes
 * pointing at the GitHub npm registry. It acts only when the npm default-configuration flag is
 * enabled, the package type is npm and the remote URL starts with the registry address.
 * applySettings changes the config in place and does nothing if the flag is already set.
 */
package org.talleto.ph.repo.provider;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RemoteRepoConfig;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class NpmGithubRegistrySettingsProviderPackage implements PackageRemoteRepoSettingsProvider {

    private static final String NPM_GITHUB_URL = "https://npm.pkg.github.com";

    @Override
    public boolean isPackageTypeSupported(@Nonnull RemoteRepoConfig config) {
        // The feature flag is read on each call, so switching it takes effect for the next
        // repository created.
        boolean featureEnabled = ConstantValues.npmRemoteEnforceDefaultConfigurationEnabled.getBoolean();
        return featureEnabled && RepoType.Npm.equals(config.getPackageType());
    }

    @Override
    public boolean isApplicable(@Nonnull RemoteRepoConfig config) {
        String url = config.getRepoTypeConfig().getUrl();
        // A prefix match, so any path under the registry host qualifies; a null or empty URL never
        // matches.
        return StringUtils.isNotEmpty(url) && url.startsWith(NPM_GITHUB_URL);
    }

    @Override
    public void applySettings(@Nonnull RemoteRepoConfig config) {
        // Only logs and sets the flag when it is still off, so a repo that already bypasses HEAD
        // requests produces no log line.
        if (!config.getRepoTypeConfig().isBypassHeadRequests()) {
            log.info("Applying default Npm Github repository configuration, setting 'Bypass HEAD " +
                    "Requests' to true for: '{}' for following remote repo '{}'", config.getKey(), config.getRepoTypeConfig().getUrl());
            config.getRepoTypeConfig().setBypassHeadRequests(true);
        }
    }
}
