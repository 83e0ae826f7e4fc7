/*
 * Curates Maven-style metadata in two passes. createMetadataCurationRequest turns a parsed
 * Metadata into one CurationRequest for the group:artifact package. That request lists each
 * version with its POM download URL and a release date, with the tagged version or versions first
 * and the rest ordered by MavenPackageVersionCurationComparator. getCuratedMetadataModel then
 * takes the CurationResponse for that package, removes its blocked versions from the same
 * Metadata, and points latest, release or the version tag at the last remaining version.
 * getMetadataModelOrigin and toInputStream convert between stream and wrapper, and
 * shouldCheckForCuration gates the flow by path and a per-package-type flag.
 */
package org.talleto.maven.curation;

import com.google.common.annotations.VisibleForTesting;
import com.jfrog.ph.acl.exception.PackageCurationException;
import com.jfrog.ph.acl.model.curation.CurationPackageForRequest;
import com.jfrog.ph.acl.model.curation.CurationPackageForResponse;
import com.jfrog.ph.acl.model.curation.CurationRequest;
import com.jfrog.ph.acl.model.curation.CurationResponse;
import com.jfrog.ph.acl.model.curation.CurationVersionForRequest;
import com.jfrog.ph.acl.service.PackageArtifactService;
import com.jfrog.ph.acl.service.PackageSecurityService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.artifact.repository.metadata.Metadata;
import org.apache.maven.artifact.repository.metadata.Versioning;
import org.talleto.addon.curation.packages.PackageVersionCurationController;
import org.talleto.common.ConstantValues;
import org.talleto.common.repo.PackageType;
import org.talleto.maven.MavenMetadataReleaseDatesFetcher;
import org.talleto.maven.MavenModelUtils;
import org.talleto.mime.MavenNaming;

@Slf4j
public class GAVCPackageVersionCurationController
        implements PackageVersionCurationController<GAVCPackagesCurationMetadataWrapper> {

    private final PackageSecurityService packageSecurityService;
    /**
     * Built in the constructor from the given PackageArtifactService, which is handed only to this
     * fetcher and not kept as a field.
     */
    private final MavenMetadataReleaseDatesFetcher mavenMetadataReleaseDatesFetcher;
    /**
     * Selects which configuration flag turns curation on, and is sent as the package type of every
     * request built here.
     */
    private final PackageType curationPackageType;

    public GAVCPackageVersionCurationController(PackageSecurityService packageSecurityService,
                                                PackageArtifactService packageArtifactService,
                                                PackageType curationPackageType) {
        this.packageSecurityService = packageSecurityService;
        this.mavenMetadataReleaseDatesFetcher = new MavenMetadataReleaseDatesFetcher(packageArtifactService);
        this.curationPackageType = curationPackageType;
    }

    /**
     * Verification runs first so the versioning reads below see metadata that MavenModelUtils
     * accepts. Versions are deduplicated into a set only for the date lookup. getMavenVersionDates
     * walks the original list, so every listed version gets an entry. The returned request always
     * carries exactly one package.
     */
    @Override
    public CurationRequest createMetadataCurationRequest(GAVCPackagesCurationMetadataWrapper metadataWrapper,
                                                         String repoKey,
                                                         String remoteUrl) throws PackageCurationException {
        Metadata metadata = metadataWrapper.getMetadata();
        verifyMetadata(metadata);

        // The package name is group:artifact, e.g. org.example:lib. getMatchingCurationPackage
        // builds the same key to find this package in the response.
        String packageName = metadata.getGroupId() + ":" + metadata.getArtifactId();
        Set<String> versionsSet = new HashSet<>(metadata.getVersioning().getVersions());
        Map<String, Instant> versionsDatesMap = getMavenMetadataDatesInfo(repoKey, remoteUrl, versionsSet);
        Map<String, MavenVersionDates> versionsDates = getMavenVersionDates(metadata, versionsDatesMap, packageName);

        List<MavenVersionDates> versionsDatesList = new ArrayList<>(versionsDates.values());
        // Sorts newest release date first. When dates tie, or either date is unknown (EPOCH), the
        // order falls back to descending version order.
        versionsDatesList.sort(new MavenPackageVersionCurationComparator());

        // The metadata file name is stripped so the URL points at the artifact directory, which is
        // the base for each POM download URL.
        String url = MavenModelUtils.removeMetadataNameFromPath(remoteUrl);
        // A non-blank latest or release tag takes precedence. The metadata's own version gets the
        // first slot only when both tags are blank.
        List<CurationVersionForRequest> curatedVersions = shouldHandleLatestOrReleaseTags(metadata)
                ? handleLatestAndReleaseTags(metadata, versionsDatesList, versionsDates, url)
                : handleVersionTags(metadata, versionsDatesList, versionsDates, url);

        return new CurationRequest(repoKey,
                curationPackageType,
                Collections.singletonList(new CurationPackageForRequest(packageName, curatedVersions)),
                packageSecurityService.getCurrentUserName());
    }

    /**
     * Used when the metadata has neither a latest nor a release tag.
     * The curation request includes:
     * 1. The metadata's version, placed at the start of the list.
     * 2. All other versions in the order of the sorted list (newest release date first).
     */
    private List<CurationVersionForRequest> handleVersionTags(Metadata metadata,
                                                              List<MavenVersionDates> versionsDatesList,
                                                              Map<String, MavenVersionDates> versionsDates, String url) {
        String versionName = metadata.getVersion();
        // The stream keeps the sorted order. The metadata's version is filtered out here so that
        // it appears exactly once, at the head.
        List<CurationVersionForRequest> curatedVersions = versionsDatesList.stream()
                .filter(versionDate -> !versionDate.version().equals(versionName))
                .map(versionDate -> new CurationVersionForRequest(versionDate.version(), MavenModelUtils.getDownloadUrlForPomFile(metadata.getArtifactId(), versionDate.version(), url), versionDate.releaseDate()))
                .collect(java.util.stream.Collectors.toCollection(LinkedList::new));

        // Example: sorted [2.0, 1.5, 1.0] with version 1.5 yields [1.5, 2.0, 1.0]. The date comes
        // from versionsDates, so it is EPOCH when no date was fetched.
        curatedVersions.addFirst(new CurationVersionForRequest(versionName, MavenModelUtils.getDownloadUrlForPomFile(metadata.getArtifactId(), versionName, url), versionsDates.get(versionName).releaseDate()));

        return curatedVersions;
    }

    /**
     * Separates the latest and release version tags from the version list to construct a curation request.
     * The curation request includes:
     * 1. The latest version, placed at the start of the list.
     * 2. The release version right after it, when it differs from the latest version.
     * 3. All other versions in the order of the sorted list (newest release date first).
     */
    private List<CurationVersionForRequest> handleLatestAndReleaseTags(Metadata metadata,
                                                                       List<MavenVersionDates> versionsDatesList,
                                                                       Map<String, MavenVersionDates> versionsDates, String url) {
        String latestVersion = metadata.getVersioning().getLatest();
        String releaseVersion = metadata.getVersioning().getRelease();
        // Both tagged versions are excluded from the sorted remainder so each appears only once in
        // the request.
        List<CurationVersionForRequest> curatedVersions = versionsDatesList.stream()
                .filter(versionDate -> !isLatestOrReleaseVersion(versionDate, latestVersion,
                        releaseVersion))
                .map(versionDate -> new CurationVersionForRequest(versionDate.version(), MavenModelUtils.getDownloadUrlForPomFile(metadata.getArtifactId(), versionDate.version(), url), versionDate.releaseDate()))
                .collect(java.util.stream.Collectors.toCollection(LinkedList::new));

        // Release is pushed to the front before latest, so latest ends at index 0 and release at
        // index 1. Example: latest 3.0, release 2.5, sorted [3.0, 2.9, 2.5, 2.0] gives [3.0, 2.5,
        // 2.9, 2.0]. When both tags name one version, it is added once, by the latest branch.
        if (StringUtils.isNotBlank(releaseVersion) && !releaseVersion.equals(latestVersion)) {
            curatedVersions.addFirst(new CurationVersionForRequest(releaseVersion, MavenModelUtils.getDownloadUrlForPomFile(metadata.getArtifactId(), releaseVersion, url), versionsDates.get(releaseVersion).releaseDate()));
        }
        if (StringUtils.isNotBlank(latestVersion)) {
            curatedVersions.addFirst(new CurationVersionForRequest(latestVersion, MavenModelUtils.getDownloadUrlForPomFile(metadata.getArtifactId(), latestVersion, url), versionsDates.get(latestVersion).releaseDate()));
        }

        return curatedVersions;
    }

    private boolean shouldHandleLatestOrReleaseTags(Metadata metadata) {
        String latestVersion = metadata.getVersioning().getLatest();
        String releaseVersion = metadata.getVersioning().getRelease();
        // True when at least one tag is non-blank. Both request building and response handling
        // branch on this.
        return StringUtils.isNotBlank(latestVersion) || StringUtils.isNotBlank(releaseVersion);
    }

    // Helper method to check if a version is either the latest or release version
    private boolean isLatestOrReleaseVersion(MavenVersionDates versionDate, String latestVersion,
                                             String releaseVersion) {
        return versionDate.version().equals(latestVersion) || versionDate.version().equals(releaseVersion);
    }

    /**
     * Mutates the Metadata held by the given wrapper and returns a new wrapper around that same
     * object.
     */
    @Override
    public GAVCPackagesCurationMetadataWrapper getCuratedMetadataModel(CurationResponse curationResponse,
                                                                       GAVCPackagesCurationMetadataWrapper originMetadataWrapper) throws PackageCurationException {
        Metadata originMetadata = originMetadataWrapper.getMetadata();

        // Sanity check: expecting the origin metadata to be valid at this stage.
        verifyMetadata(originMetadata);

        // Find the package in the curation response that belongs to the origin metadata package.
        CurationPackageForResponse matchingPackage = getMatchingCurationPackage(curationResponse, originMetadata);
        // The response's version list for the matching package is treated as the set of blocked
        // versions.
        List<String> blockedVersions = matchingPackage.versions();

        // Remove the blocked versions, keeping the original order
        Set<String> originalVersions = new LinkedHashSet<>(originMetadata.getVersioning().getVersions());
        // Removal keeps the metadata's original version order, which decides the new tag below.
        // Example: [1.0, 1.1, 2.0] with 2.0 blocked leaves [1.0, 1.1].
        originalVersions.removeIf(blockedVersions::contains);

        // If all versions are blocked, the original metadata is served as-is.
        if (originalVersions.isEmpty()) {
            log.debug("All versions are blocked for package: {}, setting versioning to the original versions",
                    matchingPackage.packageName());
        } else {
            List<String> filteredVersions = new ArrayList<>(originalVersions);
            Versioning versioning = getCuratedVersioning(originMetadata, filteredVersions);
            // Replaces the versioning in place on the origin metadata.
            originMetadata.setVersioning(versioning);

            // Without latest or release tags, the version tag is moved to the last remaining version.
            if (!shouldHandleLatestOrReleaseTags(originMetadata)) {
                logIfVersionTagChanged(originMetadata, filteredVersions);
                // The last remaining version in metadata order becomes the version tag, e.g. 1.1
                // in the example above. The list is non-empty in this branch.
                originMetadata.setVersion(filteredVersions.getLast());
            }
        }

        return new GAVCPackagesCurationMetadataWrapper(originMetadata);
    }

    @Override
    public GAVCPackagesCurationMetadataWrapper getMetadataModelOrigin(InputStream originMetadataStream) throws PackageCurationException {
        try {
            // Parse errors are rethrown below as PackageCurationException.
            Metadata metadata = MavenModelUtils.toMavenMetadata(originMetadataStream);
            return new GAVCPackagesCurationMetadataWrapper(metadata);
        } catch (IOException e) {
            throw new PackageCurationException("Failed to read Maven metadata from the provided InputStream");
        }
    }

    @Override
    public InputStream toInputStream(GAVCPackagesCurationMetadataWrapper metadataWrapper) throws PackageCurationException {
        try {
            Metadata metadata = metadataWrapper.getMetadata();
            // The serialized XML is encoded with String.getBytes(), which uses the platform
            // default charset.
            return new ByteArrayInputStream(MavenModelUtils.mavenMetadataToString(metadata).getBytes());
        } catch (Exception e) {
            // Any failure is logged at debug level with its cause, then rethrown as
            // PackageCurationException.
            log.debug("Error converting metadata to InputStream", e);
            throw new PackageCurationException("Failed to convert Maven metadata to InputStream");
        }
    }

    @Override
    public boolean shouldCheckForCuration(String path) {
        // Only maven-metadata paths are curated, and only when the flag for this controller's
        // package type is on.
        return MavenNaming.isMavenMetadata(path) && isCurationComplaintVersionEnabledForPackageType();
    }

    private boolean isCurationComplaintVersionEnabledForPackageType() {
        return switch (curationPackageType) {
            case MAVEN -> ConstantValues.mavenCurationComplaintVersionEnabled.getBoolean();
            case GRADLE -> ConstantValues.gradleCurationComplaintVersionEnabled.getBoolean();
            case SBT -> ConstantValues.sbtCurationComplaintVersionEnabled.getBoolean();
            // Package types other than MAVEN, GRADLE and SBT are never curated.
            default -> false;
        };
    }

    @VisibleForTesting
    void verifyMetadata(Metadata metadata) throws PackageCurationException {
        try {
            // Both entry points call this before touching versioning. An IllegalArgumentException
            // is rethrown as PackageCurationException carrying its message.
            MavenModelUtils.verifyMetadata(metadata);
        } catch (IllegalArgumentException e) {
            throw new PackageCurationException("Invalid Maven metadata: " + e.getMessage());
        }
    }

    private Map<String, MavenVersionDates> getMavenVersionDates(Metadata metadata,
                                                                Map<String, Instant> versionsDatesMap,
                                                                String packageName) {
        // Keyed by version, covering every version in the metadata list. Duplicate entries in that
        // list collapse into one.
        Map<String, MavenVersionDates> versionsDates = new HashMap<>();
        for (String version : metadata.getVersioning().getVersions()) {
            Instant releaseDate = versionsDatesMap.get(version);
            if (releaseDate != null) {
                versionsDates.put(version, new MavenVersionDates(version, releaseDate));
            } else {
                // No release date known for this version, default to the epoch.
                log.debug("No release date found for version: {} or package: {}, putting 0 as default", version, packageName);
                // EPOCH marks an unknown date. The comparator checks for this instance and then
                // orders by version instead of date.
                versionsDates.put(version, new MavenVersionDates(version, Instant.EPOCH));
            }
        }
        return versionsDates;
    }

    @VisibleForTesting
    Map<String, Instant> getMavenMetadataDatesInfo(String repoKey, String remoteUrl, Set<String> versionsSet) {
        // When the parser flag is off, no fetch is made. The empty map then gives every version
        // EPOCH, so the request is ordered by version alone.
        if (!isMavenReleaseDatesParserForCurationEnabled()) {
            return Collections.emptyMap();
        }
        String url = MavenModelUtils.removeMetadataNameFromPath(remoteUrl);
        // The fetcher receives the artifact directory URL, the repo key and the deduplicated
        // versions.
        return mavenMetadataReleaseDatesFetcher.fetchReleaseDates(url, repoKey, versionsSet);
    }

    private CurationPackageForResponse getMatchingCurationPackage(CurationResponse curationResponse,
                                                                  Metadata originMetadata) throws PackageCurationException {
        String originPackageName = originMetadata.getGroupId() + ":" + originMetadata.getArtifactId();
        // Uses the first blocked package whose name equals group:artifact. Having no match is an
        // error, so the response must name this package.
        return curationResponse
                .blockedPackages()
                .stream()
                .filter(pkg -> originPackageName.equals(pkg.packageName()))
                .findFirst()
                .orElseThrow(() -> new PackageCurationException(
                        "Curation response does not contain a package matching the origin metadata: " + originPackageName));
    }


    /**
     * Builds a fresh Versioning that carries only lastUpdated, the remaining versions and, when
     * the original had a latest or release tag, both tags. Other fields of the original versioning
     * are not copied.
     */
    private Versioning getCuratedVersioning(Metadata originMetadata, List<String> filteredVersions) {
        Versioning versioning = new Versioning();

        // Keep the original last-updated time and set the filtered versions
        versioning.setLastUpdated(originMetadata.getVersioning().getLastUpdated());
        versioning.setVersions(filteredVersions);

        // When the metadata has latest or release tags, point them at the last remaining version.
        if (shouldHandleLatestOrReleaseTags(originMetadata)) {
            getCuratedVersioningForLatestOrReleaseTags(originMetadata, filteredVersions, versioning);
        }

        return versioning;
    }

    private void logIfVersionTagChanged(Metadata originMetadata, List<String> filteredVersions) {
        String newLatestVersion = filteredVersions.getLast();
        String currentLatest = originMetadata.getVersion();

        // Runs before setVersion, so getVersion still returns the old tag.
        if (!currentLatest.equals(newLatestVersion)) {
            log.info("Version tag changed from {} to {}", currentLatest, newLatestVersion);
        }
    }

    private void getCuratedVersioningForLatestOrReleaseTags(Metadata originMetadata,
                                                            List<String> filteredVersions,
                                                            Versioning versioning) {
        logIfLatestOrReleaseChanged(originMetadata, filteredVersions);

        // Set the latest and release versions to the new latest version
        versioning.setLatest(filteredVersions.getLast());
        versioning.setRelease(filteredVersions.getLast());
    }

    private void logIfLatestOrReleaseChanged(Metadata originMetadata, List<String> filteredVersions) {
        String newLatestVersion = filteredVersions.getLast();
        String currentLatest = originMetadata.getVersioning().getLatest();
        String currentRelease = originMetadata.getVersioning().getRelease();

        // Logs at most one line: a release change is reported only when latest is unchanged.
        if (!newLatestVersion.equals(currentLatest)) {
            log.info("Latest version changed from {} to {}", currentLatest, newLatestVersion);
        } else if (!newLatestVersion.equals(currentRelease)) {
            log.info("Release version changed from {} to {}", currentRelease, newLatestVersion);
        }
    }

    private static boolean isMavenReleaseDatesParserForCurationEnabled() {
        return ConstantValues.mavenReleaseDatesParserForCurationEnabled.getBoolean();
    }

}
