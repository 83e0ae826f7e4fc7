/*
 * Validates created and updated remote repository configs before save. onBeforeSave collects those
 * changes and their new configs once, then runs three steps in order. It rejects blocked URLs,
 * rejects missing URLs when validation is switched on, and drops a client TLS certificate name
 * that matches no known alias. The first two steps throw and stop the save, so the certificate
 * cleanup runs only when both pass; it alters the config objects instead of failing.
 */
package org.talleto.repo.interceptor.config;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.AddonType;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.webstart.ArtifactWebstartAddon;
import org.talleto.common.ConstantValues;
import org.talleto.config.ConfigurationException;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.request.UrlVerifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * General validation of remote repository config
 */
@Component
public class RemoteReposConfigInterceptor implements RepoConfigChangeInterceptor {
    private static final Logger log = LoggerFactory.getLogger(RemoteReposConfigInterceptor.class);
    /**
     * Decides, from a URL and a repo key, whether a remote URL is blocked.
     */
    private final UrlVerifier urlVerifier;
    /**
     * Gives the webstart addon whose SSL certificate names are the valid client certificate
     * aliases.
     */
    private final AddonsManager addonsManager;

    @Autowired
    public RemoteReposConfigInterceptor(UrlVerifier urlVerifier, AddonsManager addonsManager) {
        this.urlVerifier = urlVerifier;
        this.addonsManager = addonsManager;
    }

    @Override
    public void onBeforeSave(Map<RepoDetailsType, List<RepoConfigChange>> mutableRepoConfigChanges) {
        // Both the change list and the cast configs are kept: the blocked-URL check needs the old
        // config of each change, while the other checks need only the new one.
        List<RepoConfigChange> remoteRepoCreateOrUpdateChanges = mutableRepoConfigChanges.getOrDefault(RepoDetailsType.REMOTE, List.of()).stream()
                .filter(repoConfigChange -> RepoConfigChange.ConfigAction.REPO_CREATE.equals(repoConfigChange.getConfigAction())
                        || RepoConfigChange.ConfigAction.REPO_UPDATE.equals(repoConfigChange.getConfigAction()))
                .collect(Collectors.toList());
        List<RemoteRepoConfig> newRemoteRepos = remoteRepoCreateOrUpdateChanges.stream()
                .map(repoConfigChange -> (RemoteRepoConfig) repoConfigChange.getNewRepoConfig())
                .collect(Collectors.toList());

        assertNoBlacklistedRemoteRepos(remoteRepoCreateOrUpdateChanges);
        assertNoMissingUrlInRemoteRepos(newRemoteRepos);
        cleanUnknownClientCertificate(newRemoteRepos);
    }

    private void assertNoBlacklistedRemoteRepos(List<RepoConfigChange> remoteRepoCreateOrUpdateChanges) {
        // Configs without a URL are left to the missing-URL check; this also keeps isSameUrl from
        // dereferencing a null new URL.
        List<RepoConfigChange> blacklistedRemoteRepoChanges = remoteRepoCreateOrUpdateChanges.stream()
                .filter(repoConfigChange -> ((RemoteRepoConfig) repoConfigChange.getNewRepoConfig()).getRepoTypeConfig().getUrl() != null)
                .filter(repoConfigChange -> isRemoteRepoBlacklisted((RemoteRepoConfig) repoConfigChange.getNewRepoConfig()))
                .collect(Collectors.toList());
        Map<String, String> blacklistedUrls = blacklistedRemoteRepoChanges.stream()
                .map(repoConfigChange -> (RemoteRepoConfig) repoConfigChange.getNewRepoConfig())
                .collect(Collectors.toMap(RemoteRepoConfig::getKey, repo -> repo.getRepoTypeConfig().getUrl()));
        if (!blacklistedUrls.isEmpty()) {
            log.debug("Following repositories are Blacklisted: {}", blacklistedUrls);
            // A blocked URL fails only when it is newly introduced: on a create, or on an update
            // whose URL differs from the old one. Example: an update that keeps blocked URL X
            // passes with just the debug log, while a create with blocked URL Y throws.
            Set<String> newBlacklistedUrls = blacklistedRemoteRepoChanges.stream()
                    .filter(repoConfigChange -> RepoConfigChange.ConfigAction.REPO_CREATE.equals(repoConfigChange.getConfigAction())
                            || !isSameUrl((RemoteRepoConfig) repoConfigChange.getNewRepoConfig(), (RemoteRepoConfig) repoConfigChange.getOldRepoConfig()))
                    .map(repoConfigChange -> ((RemoteRepoConfig) repoConfigChange.getNewRepoConfig()).getRepoTypeConfig().getUrl())
                    .collect(Collectors.toSet());
            //Remote repo url can stay blacklisted as long as didn't changed.
            if (!newBlacklistedUrls.isEmpty()) {
                log.warn("New repo config changes contains blocked URLs. blacklisted URLs: {}", newBlacklistedUrls);
                throw new IllegalArgumentException("Found a remote repository(ies) containing blacklisted URLs");
            }
        }
    }

    private boolean isRemoteRepoBlacklisted(RemoteRepoConfig remoteRepoConfig) {
        return urlVerifier.isRemoteRepoBlocked(remoteRepoConfig.getRepoTypeConfig().getUrl(), remoteRepoConfig.getKey());
    }

    private boolean isSameUrl(RemoteRepoConfig newRemoteRepo, RemoteRepoConfig oldRemoteRepo) {
        // The new URL is non-null here because of the filter in assertNoBlacklistedRemoteRepos; a
        // null old URL compares unequal and counts as a change.
        return newRemoteRepo.getRepoTypeConfig().getUrl().equals(oldRemoteRepo.getRepoTypeConfig().getUrl());
    }

    private void assertNoMissingUrlInRemoteRepos(List<RemoteRepoConfig> newRemoteRepos) {
        // With the flag off, remote repos without a URL are saved unchecked.
        if (ConstantValues.centralConfigRemoteRepoUrlValidation.getBoolean()) {
            List<String> missingUrls = newRemoteRepos.stream()
                    .filter(remoteRepoConfig -> remoteRepoConfig.getRepoTypeConfig().getUrl() == null)
                    .map(RemoteRepoConfig::getKey)
                    .collect(Collectors.toList());
            // All offending keys are logged together before a single ConfigurationException is
            // thrown.
            if (!missingUrls.isEmpty()) {
                log.error("New repo config changes contains a remote repository(ies) with a missing URL: {}", missingUrls);
                throw new ConfigurationException("Found a remote repository with a missing URL");
            }
        }
    }

    private void cleanUnknownClientCertificate(List<RemoteRepoConfig> newRemoteRepos) {
        newRemoteRepos.forEach(repo -> {
            String clientCert = repo.getRepoTypeConfig().getClientTlsCertificate();
            // Blank certificate names, and deployments without the webstart addon, keep whatever
            // value is set.
            if (StringUtils.isNotBlank(clientCert) &&
                    // webstart addon is not supported on oss
                    addonsManager.isAddonSupported(AddonType.WEBSTART)) {
                ArtifactWebstartAddon webstartAddon = addonsManager.addonByType(ArtifactWebstartAddon.class);
                List<String> certAliases = webstartAddon.getSslCertNames();
                // Matching ignores case, and a null alias list keeps the name. Example: "MyCert"
                // is kept against ["mycert"] and cleared against ["other"].
                if (certAliases != null && certAliases.stream().noneMatch(clientCert::equalsIgnoreCase)) {
                    repo.getRepoTypeConfig().setClientTlsCertificate(null);
                }
            }
        });
    }
}
