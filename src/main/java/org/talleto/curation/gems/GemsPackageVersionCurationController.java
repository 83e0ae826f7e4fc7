/*
 * Curates a gem's compact index "info" file by removing blocked versions. getMetadataModelOrigin
 * reads the size-capped stream into lines, dropping blank lines and the "---" separator.
 * createMetadataCurationRequest then derives the package name and base URL from the remote URL,
 * fetches upload times through the fetcher, and builds a sorted request of versions with download
 * URLs. getCuratedMetadataModel drops each line whose version the response blocks, and
 * toInputStream writes the lines back with the separator first. The request step stores the
 * package name on the wrapper, and the response check later compares against that name, so both
 * steps must use the same wrapper in that order.
 */
package org.talleto.curation.gems;

import com.google.common.annotations.VisibleForTesting;
import com.jfrog.ph.acl.exception.PackageCurationException;
import com.jfrog.ph.acl.model.curation.CurationPackageForRequest;
import com.jfrog.ph.acl.model.curation.CurationPackageForResponse;
import com.jfrog.ph.acl.model.curation.CurationRequest;
import com.jfrog.ph.acl.model.curation.CurationResponse;
import com.jfrog.ph.acl.model.curation.CurationVersionForRequest;
import com.jfrog.ph.acl.service.PackageArtifactService;
import com.jfrog.ph.acl.service.PackageSecurityService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.curation.packages.PackageVersionCurationController;
import org.talleto.addon.gems.util.GemVersionComparator;
import org.talleto.common.ConstantValues;
import org.talleto.common.repo.PackageType;
import org.talleto.util.CollectionUtils;

@Slf4j
public class GemsPackageVersionCurationController implements PackageVersionCurationController<GemsPackagesCurationMetadataWrapper> {

    private static final String INFO_PATH_PREFIX = "info/";
    private static final String GEMS_DOWNLOAD_FOLDER = "gems";
    private static final String GEM_EXTENSION = ".gem";
    /**
     * Compact index files begin with this separator line. It is skipped when reading and written
     * back first when serializing.
     */
    private static final String HEADER_SEPARATOR = "---";
    private static final char SPACE_CHAR = ' ';
    private final PackageSecurityService packageSecurityService;
    /**
     * Supplies upload times keyed by version string. A version missing from its map gets a null
     * release date.
     */
    private final GemsVersionUploadInfoFetcher versionUploadInfoFetcher;

    public GemsPackageVersionCurationController(PackageSecurityService packageSecurityService, PackageArtifactService packageArtifactService) {
        this.packageSecurityService = packageSecurityService;
        this.versionUploadInfoFetcher = new GemsVersionUploadInfoFetcher(packageArtifactService);
    }

    /**
     * Lets tests inject a stub fetcher instead of building one from the artifact service.
     */
    @VisibleForTesting
    GemsPackageVersionCurationController(PackageSecurityService packageSecurityService,
                                         GemsVersionUploadInfoFetcher versionUploadInfoFetcher) {
        this.packageSecurityService = packageSecurityService;
        this.versionUploadInfoFetcher = versionUploadInfoFetcher;
    }

    @Override
    public CurationRequest createMetadataCurationRequest(GemsPackagesCurationMetadataWrapper metadataWrapper, String repoKey, String remoteUrl)
            throws PackageCurationException {
        // This runs before extractBaseUrl, so a URL with no "/info/" segment fails here and never
        // reaches the fetch.
        String packageName = extractPackageName(remoteUrl);
        metadataWrapper.setPackageName(packageName);
        String baseUrl = extractBaseUrl(remoteUrl);
        // Fetch version info (createdAt timestamps) from JSON API
        Map<String, Instant> versionInfoMap = versionUploadInfoFetcher.fetchVersions(repoKey, baseUrl, packageName);

        // Each line's version is its text up to the first space; blank results are dropped.
        List<String> versions = parseVersionsFromLines(metadataWrapper.getMetadataLines());
        List<CurationVersionForRequest> curationVersions = buildCurationVersions(versions, versionInfoMap, packageName, baseUrl);
        // Sorting happens after all versions are built, because the ordering chosen depends on
        // whether every version got a date.
        sortCurationVersions(curationVersions);

        return new CurationRequest(repoKey, PackageType.GEMS,
                Collections.singletonList(new CurationPackageForRequest(packageName, curationVersions)),
                packageSecurityService.getCurrentUserName());
    }

    @Override
    public GemsPackagesCurationMetadataWrapper getCuratedMetadataModel(CurationResponse curationResponse,
                                                                       GemsPackagesCurationMetadataWrapper originMetadataWrapper) {
        // Null means there is nothing to filter, so the caller gets back the very same origin
        // instance.
        CurationPackageForResponse curatedPackage = verifyCurationResponse(curationResponse, originMetadataWrapper.getPackageName());
        if (curatedPackage == null) {
            return originMetadataWrapper;
        }

        List<String> originLines = originMetadataWrapper.getMetadataLines();
        List<String> filteredLines = new ArrayList<>();
        for (String line : originLines) {
            // Only the version token is compared, using exact, case-sensitive list membership. For
            // example, "2.0.1 rack:>= 1|checksum:x" is kept unless "2.0.1" itself is blocked.
            String version = parseVersionFromLine(line);
            if (!curatedPackage.versions().contains(version)) {
                filteredLines.add(line);
            }
        }

        // The guard avoids joining every line into one string when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Package name: {}, Filtered lines: {}", originMetadataWrapper.getPackageName(), String.join(System.lineSeparator(), filteredLines));
        }

        // A new wrapper is built, so the origin's line list is left untouched.
        GemsPackagesCurationMetadataWrapper filteredWrapper = new GemsPackagesCurationMetadataWrapper(filteredLines);
        filteredWrapper.setPackageName(originMetadataWrapper.getPackageName());
        return filteredWrapper;
    }

    @Override
    public GemsPackagesCurationMetadataWrapper getMetadataModelOrigin(InputStream originMetadataStream) throws PackageCurationException {
        try {
            // An over-limit stream raises IOException here, which the catch below turns into
            // PackageCurationException.
            byte[] content = readAllBytesWithLimit(originMetadataStream);
            String contentAsString = new String(content, StandardCharsets.UTF_8);
            List<String> originLines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new StringReader(contentAsString))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Because blank lines are dropped, toInputStream does not reproduce the input
                    // byte for byte.
                    if (!StringUtils.isBlank(line) && !HEADER_SEPARATOR.equals(line)) {
                        originLines.add(line);
                    }
                }
            }
            return new GemsPackagesCurationMetadataWrapper(originLines);
        } catch (IOException e) {
            String msg = "Failed to read Gems compact index from the provided InputStream";
            log.warn(msg, e);
            throw new PackageCurationException(msg);
        }
    }

    @Override
    public InputStream toInputStream(GemsPackagesCurationMetadataWrapper metadataWrapper) throws PackageCurationException {
        StringBuilder builder = new StringBuilder();
        // Every line, the last included, ends with '\n' whatever the platform separator is.
        builder.append(HEADER_SEPARATOR).append('\n');
        for (String line : metadataWrapper.getMetadataLines()) {
            builder.append(line).append('\n');
        }
        return new ByteArrayInputStream(builder.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean shouldCheckForCuration(String path) {
        log.debug("Gems CVS flow path to check is {}", path);
        // Only one leading slash is removed. For example, "/info/rails" gives "rails" and passes,
        // "info/rails/x" fails on the slash, and "info/" fails as blank.
        String normalizedPath = StringUtils.removeStart(path, '/');
        if (isGemsCurationComplaintVersionEnabled() && normalizedPath.startsWith(INFO_PATH_PREFIX)) {
            String packageName = StringUtils.substringAfter(normalizedPath, INFO_PATH_PREFIX);
            log.debug("Gems CVS flow package name to check is {}", packageName);
            return StringUtils.isNotBlank(packageName) && !packageName.contains("/");
        }
        return false;
    }
    /**
     * Blank versions are skipped. A version without an upload time is still added, with a null
     * release date, and only logged.
     */
    private List<CurationVersionForRequest> buildCurationVersions(List<String> versions,
                                                                  Map<String, Instant> versionInfoMap,
                                                                  String packageName,
                                                                  String baseUrl) {
        List<CurationVersionForRequest> curationVersions = new ArrayList<>();
        for (String version : versions) {
            if (StringUtils.isBlank(version)) {
                continue;
            }
            Instant createdAt = versionInfoMap.get(version);
            if (createdAt == null) {
                log.info("Missing upload time for gem {} version {} in compact index", packageName, version);
            }
            curationVersions.add(new CurationVersionForRequest(
                    version,
                    buildDownloadUrl(baseUrl, packageName, version),
                    createdAt
            ));
        }
        return curationVersions;
    }

    private void sortCurationVersions(List<CurationVersionForRequest> curationVersions) {
        // Versions are sorted newest upload first only when every one has a date. A single missing
        // date switches the whole list to version order, newest version first, via the swapped
        // comparator arguments. An empty list passes allMatch and needs no sorting.
        boolean allHaveDates = curationVersions.stream().allMatch(v -> v.releaseDate() != null);
        if (allHaveDates) {
            curationVersions.sort((v1, v2) -> v2.releaseDate().compareTo(v1.releaseDate()));
        } else {
            curationVersions.sort((v1, v2) -> GemVersionComparator.compareVersions(v2.version(), v1.version()));
        }
    }

    private String buildDownloadUrl(String baseUrl, String packageName, String version) {
        // For example, base "B", package "rack" and version "2.0.1" give "B/gems/rack-2.0.1.gem".
        return baseUrl + "/" + GEMS_DOWNLOAD_FOLDER + "/" + packageName + "-" + version + GEM_EXTENSION;
    }

    private String extractPackageName(String remoteUrl) throws PackageCurationException {
        try {
            // A syntax error, a null URL, or an opaque URI with a null path all end in the generic
            // catch below.
            String path = URI.create(remoteUrl).getPath();
            // The name starts right after the last "/info/". For example, "/r/info/rack" has index
            // 2, and the substring from 2 + 6 is "rack", which is then percent-decoded.
            int infoIndex = path.lastIndexOf("/" + INFO_PATH_PREFIX);
            if (infoIndex < 0) {
                throw new PackageCurationException("Gems compact index URL does not contain info path: " + remoteUrl);
            }
            String rawName = path.substring(infoIndex + INFO_PATH_PREFIX.length() + 1);
            String packageName = URLDecoder.decode(rawName, StandardCharsets.UTF_8);
            if (StringUtils.isBlank(packageName)) {
                throw new PackageCurationException("Failed to extract Gems package name from URL: " + remoteUrl);
            }
            return packageName;
        } catch (PackageCurationException e) {
            throw e;
        } catch (Exception e) {
            throw new PackageCurationException("Invalid Gems compact index URL: " + remoteUrl);
        }
    }

    private String extractBaseUrl(String remoteUrl) {
        // This works on the raw URL string, so scheme and host are kept. For example,
        // "S/r/info/rack" gives "S/r".
        int infoIndex = remoteUrl.lastIndexOf("/" + INFO_PATH_PREFIX);
        if (infoIndex >= 0) {
            return remoteUrl.substring(0, infoIndex);
        }
        return remoteUrl;
    }

    @VisibleForTesting
    static boolean isGemsCurationComplaintVersionEnabled() {
        return ConstantValues.gemsCurationComplaintVersionEnabled.getBoolean();
    }

    private byte[] readAllBytesWithLimit(InputStream inputStream) throws IOException {
        // Reading at most max + 1 bytes lets an oversize stream be detected by its length without
        // consuming the rest. With a max of 1000, exactly 1000 bytes pass, while 1001 bytes throw.
        long maxBytes = ConstantValues.gemsInfoFileMaxSizeBytes.getLong();
        try (BoundedInputStream boundedInputStream = BoundedInputStream.builder()
                .setInputStream(inputStream)
                .setMaxCount(maxBytes + 1)
                .get()) {
            byte[] content = boundedInputStream.readAllBytes();
            if (content.length > maxBytes) {
                throw new IOException("Gems compact index exceeds maximum allowed size");
            }
            return content;
        }
    }

    /**
     * Only the first blocked package is examined, and its name is compared ignoring case.
     * Returning null tells the caller to keep the original metadata.
     */
    private CurationPackageForResponse verifyCurationResponse(CurationResponse curationResponse, String packageName) {
        if (curationResponse == null || CollectionUtils.isNullOrEmpty(curationResponse.blockedPackages())) {
            log.info("CurationResponse is null or empty of packages for gems package {}", packageName);
            return null;
        }
        if (CollectionUtils.isNullOrEmpty(curationResponse.blockedPackages().getFirst().versions())) {
            log.debug("CurationResponse content for gems package {} contains no blocked versions", packageName);
            return null;
        }
        CurationPackageForResponse responsePackage = curationResponse.blockedPackages().getFirst();
        if (!packageName.equalsIgnoreCase(responsePackage.packageName())) {
            log.warn("CurationResponse: expected package name {} does not match received package name {}", packageName, responsePackage);
            return null;
        }
        return responsePackage;
    }

    private List<String> parseVersionsFromLines(List<String> lines) {
        List<String> versions = new ArrayList<>();
        for (String line : lines) {
            String version = parseVersionFromLine(line);
            if (StringUtils.isNotBlank(version)) {
                versions.add(version);
            }
        }
        return versions;
    }

    private String parseVersionFromLine(String line) {
        // An empty string is returned so callers can treat blank lines as having no version.
        if (StringUtils.isBlank(line)) {
            return "";
        }
        int spaceIndex = line.indexOf(SPACE_CHAR);
        // With no space, the whole line is taken as the version.
        return spaceIndex >= 0 ? line.substring(0, spaceIndex) : line;
    }
}
