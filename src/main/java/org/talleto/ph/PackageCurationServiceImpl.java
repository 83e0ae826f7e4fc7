/*
 * Connects the curation add-on to the package handler's curation interface.
 * canCallFilterBlockedVersions applies a chain of checks to decide whether a repository qualifies
 * for blocked-version filtering. filterBlockedVersions hands the request to the add-on and returns
 * its response as is, after logging a debug summary. The overload that takes a comparator first
 * reorders each package's versions, building new request and package records rather than sorting
 * the caller's lists in place.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.model.curation.CurationPackageForRequest;
import com.jfrog.ph.acl.model.curation.CurationRequest;
import com.jfrog.ph.acl.model.curation.CurationResponse;
import com.jfrog.ph.acl.model.curation.CurationVersionForRequest;
import com.jfrog.ph.acl.service.PackageCurationService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.curation.CurationService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.repo.PackageType;
import org.talleto.model.RemoteRepoConfig;

@Slf4j
public class PackageCurationServiceImpl implements PackageCurationService {
    private final CurationService curationService;
    private final RepositoryService repositoryService;

    public PackageCurationServiceImpl(CurationService curationService, RepositoryService repositoryService) {
        this.curationService = curationService;
        this.repositoryService = repositoryService;
    }

    @Override
    public boolean canCallFilterBlockedVersions(@Nonnull String repoName) {
        // Each check below returns false as soon as it fails, so later lookups run only when
        // curation is on globally.
        if (!curationService.isEnabled()) {
            return false;
        }
        // Only a key with a remote repository config passes; a null result gives false.
        RemoteRepoConfig remoteRepoConfig = repositoryService.getRemoteRepoConfigByKey(repoName);
        if (remoteRepoConfig == null) {
            return false;
        }

        // A remote config the mapper cannot turn into a PackageType gives false.
        PackageType packageType = PackageRepoTypeMapper.packageType(remoteRepoConfig);
        if (packageType == null) {
            return false;
        }

        if (!curationService.isCurationEnabledForRepo(remoteRepoConfig)) {
            return false;
        }

        // Final gate: either the global index-versions-compliant flag is on, or this package type
        // is in the forced list. For example, with the flag off and the type listed, the result is
        // true.
        return curationService.isIndexVersionsCompliantEnabled() || (curationService.getForceCVSPackages().contains(packageType));
    }

    @Nullable
    public CurationResponse filterBlockedVersions(@Nonnull CurationRequest curationRequest,
        @Nonnull Comparator<CurationVersionForRequest> versionComparator) {
        // Sorts first, then goes through the same delegating method as callers that do not sort.
        return filterBlockedVersions(sortRequestVersions(curationRequest, versionComparator));
    }

    @Override
    @Nullable
    public CurationResponse filterBlockedVersions(@Nonnull CurationRequest curationRequest) {
        CurationResponse response = curationService.filterBlockedVersions(curationRequest);
        // The guard skips building the description when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Blocked packages/versions: {}", toDebugDescription(response));
        }
        return response;
    }

    private static CurationRequest sortRequestVersions(CurationRequest curationRequest,
        Comparator<CurationVersionForRequest> versionComparator) {
        // A null or empty package list returns the very same request object.
        List<CurationPackageForRequest> packages = curationRequest.packages();
        if (packages != null && !packages.isEmpty()) {
            List<CurationPackageForRequest> sortedPackages =
                packages.stream().map(pkg -> sortPackageVersions(pkg, versionComparator)).toList();
            return new CurationRequest(
                curationRequest.repoName(),
                curationRequest.packageType(),
                sortedPackages,
                curationRequest.user(),
                curationRequest.passThrough());
        }

        return curationRequest;
    }

    private static CurationPackageForRequest sortPackageVersions(
        CurationPackageForRequest pkg, Comparator<CurationVersionForRequest> versionComparator) {
        List<CurationVersionForRequest> versions = pkg.versions();
        if (versions != null && !versions.isEmpty()) {
            // Copies the versions into a new ArrayList, so the sort never touches the list held by
            // the original record.
            List<CurationVersionForRequest> sortedVersions = new ArrayList<>(versions);
            sortVersions(sortedVersions, versionComparator);
            return new CurationPackageForRequest(
                pkg.packageName(), sortedVersions, pkg.tag(), pkg.acceptedContentTypes(), pkg.contentType());
        }
        return pkg;
    }

    private static void sortVersions(
        List<CurationVersionForRequest> versions, Comparator<CurationVersionForRequest> versionComparator) {
        // When every version has a release date, they are ordered newest first (v2 is compared to
        // v1). For example, dates on days 1, 3, 2 come out as 3, 2, 1. If any date is null, the
        // supplied comparator orders the whole list instead.
        if (areThereNoNullReleaseDates(versions)) {
            versions.sort((v1, v2) -> v2.releaseDate().compareTo(v1.releaseDate()));
        } else {
            versions.sort(versionComparator);
        }
    }

    private static String toDebugDescription(CurationResponse response) {
        // A null response is logged as "none".
        return response == null ? "none" : response.debugDescription();
    }

    private static boolean areThereNoNullReleaseDates(List<CurationVersionForRequest> versions) {
        return versions.stream().noneMatch(versionInfo -> versionInfo.releaseDate() == null);
    }
}
