/*
 * Loads the stored settings lazily and caches them in a volatile field, with double-checked
 * locking. An update writes the new JSON and then drops the cache, so the next read reloads it.
 * Every check that guards work goes through isEnabled, which needs isEntitled. Since isEntitled is
 * false, the guarded calls to the curation server are never reached. Two readers skip the
 * entitlement check: the download-when-unavailable flag and the forced package types read the
 * stored settings directly.
 */
package org.talleto.addon.curation;

import com.jfrog.ph.acl.model.curation.CurationRequest;
import com.jfrog.ph.acl.model.curation.CurationResponse;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.Header;
import org.jfrog.common.ClockUtils;
import org.jfrog.common.JsonUtils;
import org.jfrog.curation.CurationServer;
import org.talleto.addon.curation.wq.CurationCachedPackageEventWorkItem;
import org.talleto.common.repo.PackageType;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.request.HeadersMultiMap;
import org.talleto.request.Request;
import org.talleto.request.RequestContext;
import org.talleto.servicetrust.curation.CurationConstants;
import org.talleto.servicetrust.curation.CurationSettings;
import org.talleto.storage.fs.service.ConfigsService;
import org.springframework.stereotype.Service;

/**
 * Curation of remote repositories. The settings are kept in the configs table; the verdicts come from the
 * curation server of the settings' namespace. Curation is a licensed feature: no licence is installed (the
 * addons manager grants no entitlement), so it is never entitled, never enabled, blocks nothing and sends
 * nothing to the curation server.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CurationServiceImpl implements CurationService {

    private final ConfigsService configsService;
    /**
     * The client is built with this bean, but it is only called after isEnabled passes.
     */
    private final CurationServer curationServer = new CurationServer();
    /**
     * Null means not loaded yet, or nothing stored. Volatile lets a thread that reads outside the
     * lock see a settings object fully published by another thread.
     */
    private volatile CurationSettings settings;

    @Nullable
    @Override
    public CurationSettings getCurationSettings() {
        // Reading the field once into a local keeps the null check and the returned value the
        // same, even if an invalidation runs in between.
        CurationSettings current = settings;
        if (current == null) {
            // The second check under the lock means only one of several threads that miss at once
            // reads the configs table.
            synchronized (this) {
                current = settings;
                if (current == null) {
                    String json = configsService.getConfig(CurationConstants.CURATION_SETTINGS);
                    // With no stored JSON the field stays null, so the next call queries the
                    // configs table again.
                    current = json == null ? null : JsonUtils.getInstance().readValue(json, CurationSettings.class);
                    settings = current;
                }
            }
        }
        return current;
    }

    @Override
    public void updateCurationSettings(CurationSettings curationSettings) {
        configsService.addOrUpdateConfig(CurationConstants.CURATION_SETTINGS,
                JsonUtils.getInstance().writeValueAsString(curationSettings), ClockUtils.epochMillis());
        // The cache is cleared after the write so the next read loads the new JSON. Clearing it
        // before the write would let a concurrent reader cache the old settings again.
        invalidateSettingsCache();
    }

    @Override
    public boolean isEntitled() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        CurationSettings current = getCurationSettings();
        // isEntitled is checked first and is false, so the result is false whatever is stored. The
        // settings are still loaded first.
        return isEntitled() && current != null && current.enabled();
    }

    @Override
    public boolean isBlockDownloadEnabled() {
        // The second read is only reached after isEnabled has found the settings non-null.
        return isEnabled() && getCurationSettings().blockDownloadEnabled();
    }

    @Override
    public boolean isIndexVersionsCompliantEnabled() {
        return isEnabled() && getCurationSettings().indexVersionsCompliantEnabled();
    }

    @Override
    public boolean isAllowDownloadWhenUnavailable() {
        CurationSettings current = getCurationSettings();
        return current != null && current.allowDownloadWhenUnavailable();
    }

    @Override
    public Set<PackageType> getForceCVSPackages() {
        CurationSettings current = getCurationSettings();
        // With nothing stored, the result is an empty set rather than null.
        return current == null ? Set.of() : current.forceCVSPackages();
    }

    @Override
    public boolean isCurationSupportedForPackageType(String packageType) {
        return false;
    }

    @Override
    public boolean isCurationEnabledForRepo(RemoteRepoConfig remoteRepoDescriptor) {
        // The repository is not looked at: each repository gets the global answer.
        return isEnabled();
    }

    @Override
    public void notifyCurationService(CuratedRepoEvent event) {
        log.debug("Curation is not enabled, repository event not sent");
    }

    @Override
    public List<CurationSupportedPackageType> getSupportedPackageTypes() {
        return List.of();
    }

    @Override
    public List<CurationSupportedRepository> getSupportedRepositories() {
        return List.of();
    }

    @Override
    public CurationStatus getCurationStatus() {
        return null;
    }

    @Override
    public CurationPackageStatus getCachedPackageStatus(RemoteRepoConfig remoteRepoConfig, RepoPath repoPath,
            String packageName, String packageVersion) {
        // Null stands for no cached verdict.
        return null;
    }

    @Override
    public CurationCachedPackageStatus getPackageStatus(RemoteRepoConfig remoteRepoConfig, RepoPath repoPath,
            String packageName, Header[] headers, boolean isDirectCurate) {
        return null;
    }

    @Override
    public void invalidatePackageStatusCache() {
    }

    @Override
    public void sendCachedPackageEvent(CurationCachedPackageEventWorkItem workItem) {
        if (!isEnabled()) {
            log.debug("Curation is not enabled, cached package event of {} not sent", workItem.getUniqueKey());
            return;
        }
        // The event carries the settings' namespace, the repository key and the path within that
        // repository.
        curationServer.packageCached(getCurationSettings().jfrogCurationNamespace(),
                workItem.getRepoPath().getRepoKey(), workItem.getRepoPath().getPath());
    }

    @Override
    public void addCurationContext(RepoPath repoPath, Request request, HeadersMultiMap headers) {
    }

    @Override
    public void audit(HttpServletRequest request, HttpServletResponse response, String url) {
    }

    @Override
    public boolean shouldPerformPassThrough(RemoteRepoConfig repoDescriptor, RequestContext requestContext) {
        return false;
    }

    /**
     * It locks the same monitor as the loading block, so an invalidation waits for any load in
     * progress and then leaves the field null.
     */
    @Override
    public synchronized void invalidateSettingsCache() {
        settings = null;
    }

    /**
     * Null (nothing filtered) while curation is not enabled.
     */
    @Nullable
    @Override
    public CurationResponse filterBlockedVersions(@Nonnull CurationRequest curationRequest) {
        if (!isEnabled()) {
            log.debug("Curation is not enabled, versions of {} not filtered", curationRequest.repoName());
            return null;
        }
        // Reached only when curation is enabled and settings exist. The namespace comes from those
        // settings.
        return curationServer.filterBlockedVersions(getCurationSettings().jfrogCurationNamespace(), curationRequest);
    }
}
