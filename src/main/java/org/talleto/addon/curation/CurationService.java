/*
 * Declares the curation service contract: reading and updating curation settings, entitlement and
 * feature switches, which package types and remote repositories curation covers, status lookups
 * for cached and incoming packages, and hooks that attach curation context, audit responses,
 * decide pass-through and filter blocked versions. Cached-package events go through the named work
 * queue configured in the wq package, and separate methods drop the settings cache and the
 * package-status cache.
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

import org.apache.http.Header;
import org.talleto.addon.curation.wq.CurationCachedPackageEventWorkItem;
import org.talleto.async.Async;
import org.talleto.async.WorkQueueConfig;
import org.talleto.common.repo.PackageType;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.request.HeadersMultiMap;
import org.talleto.request.Request;
import org.talleto.request.RequestContext;
import org.talleto.servicetrust.curation.CurationSettings;

import static org.talleto.addon.curation.wq.CurationCachedPackageEventWorkQueueInfoConfig.CURATION_EVENTS_WQ_NAME;

public interface CurationService {

    /**
     * Nullable, so callers must handle the case where no settings exist.
     */
    @Nullable
    CurationSettings getCurationSettings();

    void updateCurationSettings(CurationSettings curationSettings);

    boolean isEntitled();

    boolean isEnabled();

    boolean isBlockDownloadEnabled();

    boolean isIndexVersionsCompliantEnabled();

    boolean isAllowDownloadWhenUnavailable();

    Set<PackageType> getForceCVSPackages();

    boolean isCurationSupportedForPackageType(String packageType);

    boolean isCurationEnabledForRepo(RemoteRepoConfig remoteRepoDescriptor);

    @Async
    void notifyCurationService(CuratedRepoEvent event);

    List<CurationSupportedPackageType> getSupportedPackageTypes();

    List<CurationSupportedRepository> getSupportedRepositories();

    CurationStatus getCurationStatus();

    CurationPackageStatus getCachedPackageStatus(RemoteRepoConfig remoteRepoConfig, RepoPath repoPath, String packageName, String packageVersion);

    CurationCachedPackageStatus getPackageStatus(RemoteRepoConfig remoteRepoConfig, RepoPath repoPath, String packageName, Header[] headers, boolean isDirectCurate);

    void invalidatePackageStatusCache();

    /**
     * Bound by name to the queue whose WorkQueueInfo bean uses the same constant; each queued item
     * is keyed by its repo path string.
     */
    @Async(workQueue = @WorkQueueConfig(name = CURATION_EVENTS_WQ_NAME))
    void sendCachedPackageEvent(CurationCachedPackageEventWorkItem workItem);

    void addCurationContext(RepoPath repoPath, Request request, HeadersMultiMap headers);

    void audit(HttpServletRequest request, HttpServletResponse response, String url);

    boolean shouldPerformPassThrough(RemoteRepoConfig repoDescriptor, RequestContext requestContext);

    void invalidateSettingsCache();

    /**
     * May return null, so callers need a fallback when no filtered response is produced.
     */
    @Nullable
    CurationResponse filterBlockedVersions(@Nonnull CurationRequest curationRequest);
}
