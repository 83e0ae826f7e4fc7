/*
 * Applies a map of incoming key/value settings onto an existing remote repository configuration,
 * changing its nested parts in place and returning the same object. mapRemoteRepoConfig runs the
 * steps in a fixed order: base settings, then remote connection and caching settings, then
 * package-type settings, then security settings, and last the federation members when the
 * federation flag is on. Each step walks the whole incoming map on its own and picks out only the
 * keys it knows, so keys that a step does not handle pass it by. Package-type values are written
 * as strings into a shared map keyed by field name, and many of them are first read out of nested
 * maps such as "pypi" or "nuget". In the repo-type and package-type loops, a cast failure under a
 * known key is rethrown as IllegalArgumentException naming that key.
 */
package org.talleto.repo.migration.mappers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RemoteRepositoryRepoTypeConfig;
import org.talleto.repo.ChecksumPolicyType;
import org.talleto.repo.remote.ContentSynchronisation;
import org.talleto.repo.remote.CustomHttpHeader;
import org.talleto.repo.remote.PropertiesContent;
import org.talleto.repo.remote.SourceContent;
import org.talleto.repo.remote.StatisticsContent;
import org.talleto.repo.vcs.VcsGitProvider;
import org.talleto.repo.vcs.VcsType;
import org.talleto.util.CustomHttpHeaderValidator;
import org.talleto.util.PackageTypeConfigFields;

/**
 * Static-only helper; the Lombok annotation supplies the log field used for trace messages about
 * unhandled keys and debug messages about unknown proxies.
 */
@Slf4j
public class RemoteRepoConfigMapper {

    /**
     * Key shared by the contentSynchronisation handling: the top-level switch and the statistics
     * and properties readers all look up their flag under this name.
     */
    private static final String ENABLED = "enabled";

    /**
     * Private, so the class is never instantiated; every member is static.
     */
    private RemoteRepoConfigMapper() {
    }

    /**
     * Changes the nested configs of remoteRepoConfig in place and returns that same instance. The
     * descriptor is used for lookups such as proxy names, property sets and the general
     * repositories config that the NuGet step needs.
     */
    public static RemoteRepoConfig mapRemoteRepoConfig(RemoteRepoConfig remoteRepoConfig,
                                                       Map<String, Object> newValues,
                                                       CentralConfigDescriptor descriptor) {
        // Each step below reads all of newValues again, so a key that several steps recognise is
        // applied by each of them.
        RepoConfigMigrationPatchUtils.buildBaseConfig(remoteRepoConfig.getBaseConfig(), newValues, descriptor);
        buildRepoTypeConfig(remoteRepoConfig.getRepoTypeConfig(), newValues, descriptor);
        // The package type decides which keys are copied into the string map; see
        // buildPackageTypeConfig.
        buildPackageTypeConfig(remoteRepoConfig.getPackageTypeConfig(), remoteRepoConfig.getPackageType(), newValues, descriptor);
        RepoConfigMigrationPatchUtils.buildSecurityConfig(remoteRepoConfig.getSecurityConfig(), newValues, descriptor);
        // Last step, and it does nothing unless the federation flag is enabled.
        buildFederationConfig(remoteRepoConfig, newValues);
        return remoteRepoConfig;
    }

    /**
     * Federation members are applied only when the global remoteRepoFederationEnabled setting
     * reads true; otherwise this class leaves any federation keys in newValues unused.
     */
    private static void buildFederationConfig(RemoteRepoConfig remoteRepoConfig, Map<String, Object> newValues) {
        if (!ConstantValues.remoteRepoFederationEnabled.getBoolean()) {
            return;
        }
        RepoConfigMigrationPatchUtils.setFederationMembers(remoteRepoConfig, newValues);
    }

    /**
     * Sends each incoming entry to the reader for repoType, which writes string values into
     * packageTypeConfig. Types without a case fall to default and get only the two steps at the
     * end of the loop. An empty newValues leaves the map untouched.
     */
    private static void buildPackageTypeConfig(Map<String, String> packageTypeConfig, RepoType repoType, Map<String, Object> newValues,
                                               CentralConfigDescriptor descriptor) {

        // Most readers look at one entry at a time and ignore entries whose key they do not know.
        for (Map.Entry<String, Object> newValue : newValues.entrySet()) {
            // Readers cast nested values to Map without checking them first; the catch below turns
            // such a failure into an IllegalArgumentException that names the entry key.
            try {
                switch (repoType) {
                    // These layouts share one reader; inside it, P2 is told apart by repoType.
                    case Maven:
                    case Ivy:
                    case Gradle:
                    case P2:
                    case SBT:
                        addValuesToMavenPackageConfig(packageTypeConfig, repoType, newValue);
                        break;
                    case Debian:
                        buildDebianTypeConfig(packageTypeConfig, newValue);
                        break;
                    case Cargo:
                        buildCargoTypeConfig(packageTypeConfig, newValue);
                        break;
                    case Bower:
                        buildBowerTypeConfig(packageTypeConfig, newValue);
                        break;
                    case Composer:
                        buildComposerTypeConfig(packageTypeConfig, newValue);
                        break;
                    case Docker:
                        buildDockerTypeConfig(packageTypeConfig, newValue);
                        break;
                    // OCI and HelmOCI use a Docker-like reader that leaves out the API version and
                    // schema 1 keys.
                    case OCI:
                    case HelmOCI:
                        buildOciTypeConfig(packageTypeConfig, newValue);
                        break;
                    case Helm:
                        buildHelmTypeConfig(packageTypeConfig, newValue);
                        break;
                    case NuGet:
                        buildNugetTypeConfig(packageTypeConfig, newValue, descriptor);
                        break;
                    case Pypi:
                        buildPypiTypeConfig(packageTypeConfig, newValue);
                        break;
                    case VCS:
                        buildVcsTypeConfig(packageTypeConfig, newValue);
                        break;
                    case Go:
                        buildGoTypeConfig(packageTypeConfig, newValue);
                        break;
                    case Terraform:
                        buildTerraformTypeConfig(packageTypeConfig, newValue);
                        break;
                    case Conan:
                        buildConanTypeConfig(packageTypeConfig, newValue);
                        break;
                    // Unlike the other cases, this passes the whole newValues map rather than the
                    // current entry, so the helper is called once for each incoming entry.
                    case Swift:
                        RepoConfigMigrationPatchUtils.externalDependenciesToConfig(packageTypeConfig, newValues);
                        break;
                    case CocoaPods:
                        buildPodsTypeConfig(packageTypeConfig, newValue);
                        break;
                    case Hex:
                        buildHexConfig(packageTypeConfig, newValue);
                        break;
                    // Types without package-specific fields end up here, and only a trace line is
                    // written.
                    default:
                        log.trace("No type config for {}", repoType);
                        break;
                }
            } catch (ClassCastException e) {
                // Invalid input type
                throw new IllegalArgumentException("No values under " + newValue.getKey());
            }
            // Runs after the switch for every entry and every repo type, so a "vcs" entry is
            // applied even when repoType is not VCS. For a VCS repository the same entry is read
            // both in the switch and here. It sits outside the try, so on non-VCS types a non-map
            // "vcs" value fails with a raw ClassCastException.
            buildVcsTypeConfig(packageTypeConfig, newValue);
            // Also runs for every type and receives the whole newValues map, so it is invoked once
            // per incoming entry; being outside the try, its exceptions are not converted.
            RepoConfigMigrationPatchUtils.externalDependenciesToConfig(packageTypeConfig, newValues);
        }
    }

    /**
     * Go repositories copy one flat key whose name comes from PackageTypeConfigFields.
     */
    private static void buildGoTypeConfig(Map<String, String> packageTypeConfig, Map.Entry<String, Object> newValue) {
        addValueToPackageTypeConfigIfNeeded(PackageTypeConfigFields.GITLAB_RESOLVE_SUBGROUPS.getKey(), packageTypeConfig, newValue);
    }

    /**
     * Debian copies only ddebSupported, read from the top level.
     */
    private static void buildDebianTypeConfig(Map<String, String> packageTypeConfig, Map.Entry<String, Object> newValue) {
        addValueToPackageTypeConfigIfNeeded("ddebSupported", packageTypeConfig, newValue);
    }

    /**
     * CocoaPods settings arrive nested: cocoaPodsConfiguration holds three flat keys plus
     * specRepoProvider, which nests two more. For example {"cocoaPodsConfiguration":
     * {"cocoaPodsSpecsRepoUrl": "u", "specRepoProvider": {"specsRepoDownloadProvider": "p"}}}
     * writes cocoaPodsSpecsRepoUrl and specsRepoDownloadProvider, both at the top level of
     * packageTypeConfig.
     */
    private static void buildPodsTypeConfig(Map<String, String> packageTypeConfig, Map.Entry<String, Object> newValue) {
        // Unchecked cast: a non-map value throws ClassCastException, which the caller converts.
        if ("cocoaPodsConfiguration".equals(newValue.getKey())) {
            // We need to manually check values inside cocoaPodsConfiguration
            Map<?, ?> cocoaPodsConfigurationValues = (Map<?, ?>) newValue.getValue();

            for (Map.Entry<?, ?> cocoaPodsConfigurationValue : cocoaPodsConfigurationValues.entrySet()) {
                addValueToPackageTypeConfigIfNeeded("cocoaPodsSpecsRepoUrl", packageTypeConfig, cocoaPodsConfigurationValue);
                addValueToPackageTypeConfigIfNeeded(PackageTypeConfigFields.COCOA_PODS_CDN_URL.getKey(), packageTypeConfig, cocoaPodsConfigurationValue);
                addValueToPackageTypeConfigIfNeeded(PackageTypeConfigFields.COCOA_PODS_FORCE_MODIFY_INDEX.getKey(), packageTypeConfig, cocoaPodsConfigurationValue);

                // Unlike the outer map, the inner provider value is type-checked, so a non-map
                // specRepoProvider is skipped instead of failing.
                if ("specRepoProvider".equals(cocoaPodsConfigurationValue.getKey())
                        && cocoaPodsConfigurationValue.getValue() instanceof Map) {
                    // We need to manually check values inside specRepoProvider
                    Map<?, ?> specRepoProviderValues = (Map<?, ?>) cocoaPodsConfigurationValue.getValue();

                    for (Map.Entry<?, ?> specRepoProviderValue : specRepoProviderValues.entrySet()) {
                        addValueToPackageTypeConfigIfNeeded("specsRepoDownloadUrl", packageTypeConfig, specRepoProviderValue);
                        addValueToPackageTypeConfigIfNeeded("specsRepoDownloadProvider", packageTypeConfig, specRepoProviderValue);
                    }
                }
            }
        }
    }

    /**
     * Hex nests its registry URL and public key under hexConfiguration; both are flattened into
     * packageTypeConfig under their own names.
     */
    private static void buildHexConfig(Map<String, String> packageTypeConfig, Map.Entry<String, Object> newValue) {
        if ("hexConfiguration".equals(newValue.getKey())) {
            // We need to manually check values inside hexConfiguration
            Map<?, ?> hexConfigValues = (Map<?, ?>) newValue.getValue();

            for (Map.Entry<?, ?> hexConfigurationValue : hexConfigValues.entrySet()) {
                addValueToPackageTypeConfigIfNeeded(PackageTypeConfigFields.HEX_REGISTRY_URL.getKey(), packageTypeConfig, hexConfigurationValue);
                addValueToPackageTypeConfigIfNeeded(PackageTypeConfigFields.HEX_REGISTRY_PUBLIC_KEY.getKey(), packageTypeConfig, hexConfigurationValue);
            }
        }
    }

    /**
     * Conan copies only forceConanAuthentication, read from the top level.
     */
    private static void buildConanTypeConfig(Map<String, String> packageTypeConfig, Map.Entry<String, Object> newValue) {
        addValueToPackageTypeConfigIfNeeded("forceConanAuthentication", packageTypeConfig, newValue);
    }

    /**
     * Terraform nests its providers URL and registry URL under "terraform"; entries of that
     * sub-map with any other key are ignored.
     */
    private static void buildTerraformTypeConfig(Map<String, String> packageTypeConfig, Map.Entry<String, Object> newValue) {
        if ("terraform".equals(newValue.getKey())) {
            // We need to manually check values inside terraformValues
            Map<?, ?> terraformValues = (Map<?, ?>) newValue.getValue();

            for (Map.Entry<?, ?> terraformValue : terraformValues.entrySet()) {
                addValueToPackageTypeConfigIfNeeded("terraformProvidersUrl", packageTypeConfig, terraformValue);
                addValueToPackageTypeConfigIfNeeded("terraformRegistryUrl", packageTypeConfig, terraformValue);
            }
        }
    }

    /**
     * Only the "vcs" entry is read. Its value must be a map, which setVcsNeeded inspects for the
     * type and git settings.
     */
    private static void buildVcsTypeConfig(Map<String, String> packageTypeConfig, Map.Entry<String, Object> newValue) {
        if ("vcs".equals(newValue.getKey())) {
            setVcsNeeded((Map<?, ?>) newValue.getValue(), packageTypeConfig);
        }
    }

    /**
     * PyPI nests four keys under "pypi". Each sub-entry is tested against all four names and is
     * copied under the same name when one matches.
     */
    private static void buildPypiTypeConfig(Map<String, String> packageTypeConfig, Map.Entry<String, Object> newValue) {
        if ("pypi".equals(newValue.getKey())) {
            // We need to manually check values inside pypiValues
            Map<?, ?> pypiValues = (Map<?, ?>) newValue.getValue();

            for (Map.Entry<?, ?> pypiValue : pypiValues.entrySet()) {
                addValueToPackageTypeConfigIfNeeded("pyPIRegistryUrl", packageTypeConfig, pypiValue);
                addValueToPackageTypeConfigIfNeeded("packagesContextPath", packageTypeConfig, pypiValue);
                addValueToPackageTypeConfigIfNeeded("repositorySuffix", packageTypeConfig, pypiValue);
                addValueToPackageTypeConfigIfNeeded("indexContextPath", packageTypeConfig, pypiValue);
            }
        }
    }

    /**
     * NuGet mixes nesting levels: the URL and path keys live under "nuget", while
     * forceNugetAuthentication is read from the top-level entry.
     */
    private static void buildNugetTypeConfig(Map<String, String> packageTypeConfig, Map.Entry<String, Object> newValue,
                                             CentralConfigDescriptor descriptor) {
        if ("nuget".equals(newValue.getKey())) {
            // We need to manually check values inside nugetValues
            Map<?, ?> nugetValues = (Map<?, ?>) newValue.getValue();

            for (Map.Entry<?, ?> nugetValue : nugetValues.entrySet()) {
                addValueToPackageTypeConfigIfNeeded("downloadContextPath", packageTypeConfig, nugetValue);
                addValueToPackageTypeConfigIfNeeded("v3FeedUrl", packageTypeConfig, nugetValue);
                addValueToPackageTypeConfigIfNeeded("feedContextPath", packageTypeConfig, nugetValue);
                addValueToPackageTypeConfigIfNeeded("symbolServerUrl", packageTypeConfig, nugetValue);
                // Called for each sub-entry of "nuget", together with the descriptor's general
                // repositories config.
                RepoConfigMigrationPatchUtils.setCustomOrGlobalNugetNormalization(packageTypeConfig, nugetValue, descriptor.getRepositoriesGeneralConfig());
            }
        }
        // Outside the if, so every top-level entry is checked; a value is written only when the
        // entry key is exactly forceNugetAuthentication.
        addValueToPackageTypeConfigIfNeeded("forceNugetAuthentication", packageTypeConfig, newValue);
    }

    /**
     * Helm reads only chartsBaseUrl from inside the "helm" map.
     */
    private static void buildHelmTypeConfig(Map<String, String> packageTypeConfig, Map.Entry<String, Object> newValue) {
        if ("helm".equals(newValue.getKey())) {
            // We need to manually check values inside helmValues
            Map<?, ?> helmValues = (Map<?, ?>) newValue.getValue();

            for (Map.Entry<?, ?> helmValue : helmValues.entrySet()) {
                addValueToPackageTypeConfigIfNeeded("chartsBaseUrl", packageTypeConfig, helmValue);
            }
        }
    }

    /**
     * Reads the same tag retention, unique tag and project id keys as Docker, from the top level.
     */
    private static void buildOciTypeConfig(Map<String, String> packageTypeConfig, Map.Entry<String, Object> newValue) {
        addValueToPackageTypeConfigIfNeeded("dockerTagRetention", packageTypeConfig, newValue);
        addValueToPackageTypeConfigIfNeeded("maxUniqueTags", packageTypeConfig, newValue);
        addValueToPackageTypeConfigIfNeeded("dockerProjectId", packageTypeConfig, newValue);
    }

    /**
     * Composer reads only composerRegistryUrl from inside the "composer" map.
     */
    private static void buildComposerTypeConfig(Map<String, String> packageTypeConfig, Map.Entry<String, Object> newValue) {
        if ("composer".equals(newValue.getKey())) {
            // We need to manually check values inside composerValues
            Map<?, ?> composerNewValues = (Map<?, ?>) newValue.getValue();

            for (Map.Entry<?, ?> composerNewValue : composerNewValues.entrySet()) {
                addValueToPackageTypeConfigIfNeeded("composerRegistryUrl", packageTypeConfig, composerNewValue);
            }
        }
    }

    /**
     * Bower reads its URL straight from the nested map instead of going through
     * addValueToPackageTypeConfigIfNeeded. String.valueOf is applied to the lookup, so when the
     * "bower" map has no bowerRegistryUrl the stored value is the text "null".
     */
    private static void buildBowerTypeConfig(Map<String, String> packageTypeConfig, Map.Entry<String, Object> newValue) {
        if ("bower".equals(newValue.getKey())) {
            // The registry url is read from inside the bower values
            packageTypeConfig.put("bowerRegistryUrl", String.valueOf(((Map<?, ?>) newValue.getValue()).get("bowerRegistryUrl")));
        }
    }

    /**
     * Docker copies five flat keys from the top level; each call checks the same entry, and at
     * most one of them matches.
     */
    private static void buildDockerTypeConfig(Map<String, String> packageTypeConfig, Map.Entry<String, Object> newValue) {
        addValueToPackageTypeConfigIfNeeded("dockerTagRetention", packageTypeConfig, newValue);
        addValueToPackageTypeConfigIfNeeded("dockerApiVersion", packageTypeConfig, newValue);
        addValueToPackageTypeConfigIfNeeded("blockPushingSchema1", packageTypeConfig, newValue);
        addValueToPackageTypeConfigIfNeeded("maxUniqueTags", packageTypeConfig, newValue);
        addValueToPackageTypeConfigIfNeeded("dockerProjectId", packageTypeConfig, newValue);
    }

    /**
     * Cargo accepts gitRegistryUrl either nested under "git" or as a flat top-level key, and both
     * forms are stored under the same name. For example {"git": {"gitRegistryUrl": "u"}} and
     * {"gitRegistryUrl": "u"} give the same result. The two cargo flags are always read flat.
     */
    private static void buildCargoTypeConfig(Map<String, String> packageTypeConfig, Map.Entry<String, Object> newValue) {
        addValueToPackageTypeConfigIfNeeded("cargoAnonymousAccess", packageTypeConfig, newValue);
        addValueToPackageTypeConfigIfNeeded("cargoInternalIndex", packageTypeConfig, newValue);
        if ("git".equals(newValue.getKey())) {
            // We need to manually check values inside git
            Map<?, ?> gitNewValues = (Map<?, ?>) newValue.getValue();
            // Other keys inside "git" are ignored.
            for (Map.Entry<?, ?> gitNewValue : gitNewValues.entrySet()) {
                addValueToPackageTypeConfigIfNeeded("gitRegistryUrl", packageTypeConfig, gitNewValue);
            }
        } else {
            addValueToPackageTypeConfigIfNeeded("gitRegistryUrl", packageTypeConfig, newValue);
        }
    }

    /**
     * Shared by Maven, Ivy, Gradle, P2 and SBT; the first four keys are copied for all of them.
     */
    private static void addValuesToMavenPackageConfig(Map<String, String> packageTypeConfig, RepoType repoType, Map.Entry<String, Object> newValue) {
        addValueToPackageTypeConfigIfNeeded("suppressPomConsistencyChecks", packageTypeConfig, newValue);
        addValueToPackageTypeConfigIfNeeded("fetchJarsEagerly", packageTypeConfig, newValue);
        addValueToPackageTypeConfigIfNeeded("fetchSourcesEagerly", packageTypeConfig, newValue);
        addValueToPackageTypeConfigIfNeeded("rejectInvalidJars", packageTypeConfig, newValue);
        // Only P2 also copies its original URL and its forced authentication flag.
        if (RepoType.P2.equals(repoType)) {
            addValueToPackageTypeConfigIfNeeded("p2OriginalUrl", packageTypeConfig, newValue);
            addValueToPackageTypeConfigIfNeeded("forceP2Authentication", packageTypeConfig, newValue);
        }
    }

    /**
     * Turns the nested "vcs" map into flat keys. "type" becomes vcsType and git.provider becomes
     * vcsGitProvider, each passed through its enum's fromString and stored by constant name, while
     * git.downloadUrl is stored as text. Missing or null sub-keys leave the existing values alone.
     */
    private static void setVcsNeeded(Map<?, ?> vcs, Map<String, String> packageTypeConfig) {
        if (vcs.get("type") != null) {
            // If fromString returns null for text it does not recognise, requireNonNull throws
            // NullPointerException, and no catch in this class converts it.
            packageTypeConfig.put("vcsType", Objects.requireNonNull(VcsType.fromString(String.valueOf(vcs.get("type")))).name());
        }
        if (vcs.get("git") != null) {
            // Unchecked cast: a non-map "git" value throws ClassCastException.
            Map<?, ?> git = (Map<?, ?>) vcs.get("git");
            if (git.get("provider") != null) {
                packageTypeConfig.put("vcsGitProvider", Objects.requireNonNull(VcsGitProvider.fromString(String.valueOf(git.get("provider")))).name());
            }
            if (git.get("downloadUrl") != null) {
                packageTypeConfig.put("vcsGitDownloadUrl", String.valueOf(git.get("downloadUrl")));
            }
        }
    }

    /**
     * Copies connection, caching, redirect and behaviour settings onto the repo-type config, with
     * one case per recognised key. Scalars are parsed from String.valueOf(value). Booleans use
     * Boolean.parseBoolean, so only a case-insensitive "true" gives true, while null or "yes" give
     * false. Numbers use Integer.parseInt or Long.parseLong, which throw NumberFormatException for
     * text such as "10s" or for a null value.
     */
    private static void buildRepoTypeConfig(RemoteRepositoryRepoTypeConfig repoTypeConfig, Map<String, Object> newValues, CentralConfigDescriptor descriptor) {
        for (Map.Entry<String, Object> newValue : newValues.entrySet()) {
            try {
                // Keys are matched exactly and case-sensitively. Unknown keys, including those
                // meant for other steps, reach default and are only traced.
                switch (newValue.getKey()) {
                    case "maxUniqueSnapshots":
                        // For example "5" and Integer 5 both become 5, while 5.0 becomes "5.0" and
                        // fails to parse.
                        repoTypeConfig.setMaxUniqueSnapshots(Integer.parseInt(String.valueOf(newValue.getValue())));
                        break;
                    case "handleReleases":
                        repoTypeConfig.setHandleReleases(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    case "handleSnapshots":
                        repoTypeConfig.setHandleSnapshots(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    case "cdnRedirect":
                        RepoConfigMigrationPatchUtils.setCdnRedirectRepoConfig(repoTypeConfig, newValue.getValue());
                        break;
                    case "downloadRedirect":
                        RepoConfigMigrationPatchUtils.setDownloadRedirectRepoConfig(repoTypeConfig, newValue.getValue());
                        break;
                    case "username":
                        repoTypeConfig.setUsername(RepoConfigMigrationPatchUtils.customValueOf(newValue.getValue()));
                        break;
                    case "password":
                        repoTypeConfig.setPassword(RepoConfigMigrationPatchUtils.customValueOf(newValue.getValue()));
                        break;
                    case "proxy":
                        // The proxy name is checked against the descriptor before it is stored;
                        // see setProxyRef.
                        setProxyRef(descriptor, repoTypeConfig, newValue.getValue());
                        break;
                    case "disableProxy":
                        repoTypeConfig.setDisableProxy(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    case "propertySets":
                        RepoConfigMigrationPatchUtils.setPropertySetRefs(descriptor, repoTypeConfig, newValue.getValue());
                        break;
                    case "remoteRepoChecksumPolicyType":
                        // The checksum policy text is resolved through
                        // ChecksumPolicyType.fromString, so how unknown text is handled depends on
                        // that method.
                        repoTypeConfig.setChecksumPolicyType(ChecksumPolicyType.fromString(String.valueOf(newValue.getValue())));
                        break;
                    case "assumedOfflinePeriodSecs":
                        // The period fields are parsed as long, so values beyond the int range are
                        // accepted here, unlike for socketTimeoutMillis.
                        repoTypeConfig.setAssumedOfflinePeriodSecs(Long.parseLong(String.valueOf(newValue.getValue())));
                        break;
                    case "retrievalCachePeriodSecs":
                        repoTypeConfig.setRetrievalCachePeriodSecs(Long.parseLong(String.valueOf(newValue.getValue())));
                        break;
                    case "missedRetrievalCachePeriodSecs":
                        repoTypeConfig.setMissedRetrievalCachePeriodSecs(Long.parseLong(String.valueOf(newValue.getValue())));
                        break;
                    case "metadataRetrievalTimeoutSecs":
                        repoTypeConfig.setMetadataRetrievalTimeoutSecs(Long.parseLong(String.valueOf(newValue.getValue())));
                        break;
                    case "socketTimeoutMillis":
                        repoTypeConfig.setSocketTimeoutMillis(Integer.parseInt(String.valueOf(newValue.getValue())));
                        break;
                    case "unusedArtifactsCleanupPeriodHours":
                        repoTypeConfig.setUnusedArtifactsCleanupPeriodHours(Integer.parseInt(String.valueOf(newValue.getValue())));
                        break;
                    case "clientTlsCertificate":
                        repoTypeConfig.setClientTlsCertificate(RepoConfigMigrationPatchUtils.customValueOf(newValue.getValue()));
                        break;
                    case "queryParams":
                        repoTypeConfig.setQueryParams(RepoConfigMigrationPatchUtils.customValueOf(newValue.getValue()));
                        break;
                    case "url":
                        repoTypeConfig.setUrl(RepoConfigMigrationPatchUtils.customValueOf(newValue.getValue()));
                        break;
                    case "localAddress":
                        repoTypeConfig.setLocalAddress(RepoConfigMigrationPatchUtils.customValueOf(newValue.getValue()));
                        break;
                    case "mismatchingMimeTypesOverrideList":
                        // Stored with plain String.valueOf rather than customValueOf, so a null
                        // value becomes the text "null".
                        repoTypeConfig.setMismatchingMimeTypesOverrideList(String.valueOf(newValue.getValue()));
                        break;
                    case "synchronizeProperties":
                        repoTypeConfig.setSynchronizeProperties(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    case "enableCookieManagement":
                        repoTypeConfig.setEnableCookieManagement(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    case "blackedOut":
                        repoTypeConfig.setBlackedOut(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    case "allowAnyHostAuth":
                        repoTypeConfig.setAllowAnyHostAuth(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    case "blockMismatchingMimeTypes":
                        repoTypeConfig.setBlockMismatchingMimeTypes(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    case "bypassHeadRequests":
                        repoTypeConfig.setBypassHeadRequests(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    case "disableUrlNormalization":
                        repoTypeConfig.setDisableUrlNormalization(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    case "listRemoteFolderItems":
                        repoTypeConfig.setListRemoteFolderItems(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    case "customHttpHeaders":
                        // Accepts a list, a single header map or an index-keyed map; see
                        // setCustomHttpHeaders.
                        setCustomHttpHeaders(repoTypeConfig, newValue.getValue());
                        break;
                    case "offline":
                        repoTypeConfig.setOffline(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    case "enableTokenAuthentication":
                        repoTypeConfig.setEnableTokenAuthentication(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    case "priorityResolution":
                        repoTypeConfig.setPriorityResolution(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    case "shareConfiguration":
                        repoTypeConfig.setShareConfiguration(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    case "storeArtifactsLocally":
                        repoTypeConfig.setStoreArtifactsLocally(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    case "hardFail":
                        repoTypeConfig.setHardFail(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    case "archiveBrowsingEnabled":
                        repoTypeConfig.setArchiveBrowsingEnabled(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    case "sendContext":
                        repoTypeConfig.setSendContext(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    case "passThrough":
                        repoTypeConfig.setPassThrough(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    case "curated":
                        repoTypeConfig.setCurated(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    case "propagateQueryParams":
                        repoTypeConfig.setPropagateQueryParams(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    case "contentSynchronisation":
                        // Merged into any existing ContentSynchronisation rather than replacing
                        // it.
                        setContentSynchronisation(repoTypeConfig, newValue.getValue());
                        break;
                    case "remoteRepoLayoutRef":
                        repoTypeConfig.setRemoteRepoLayoutRef(RepoConfigMigrationPatchUtils.customValueOf(newValue.getValue()));
                        break;
                    case "retrieveSha256FromServer":
                        repoTypeConfig.setRetrieveSha256FromServer(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                        break;
                    // No break is needed here because default is the last label.
                    default:
                        log.trace("No repo type config for {}", newValue.getKey());
                }
            } catch (ClassCastException e) {
                // Invalid input type
                throw new IllegalArgumentException("No values under " + newValue.getKey());
            }
        }
    }

    /**
     * Replaces the whole header list. A null value clears it to an empty list, a List is used as
     * given, a map with a "name" key counts as one header, and any other map is read as
     * index-keyed entries. Every element must turn out to be a map, and the built list is checked
     * by CustomHttpHeaderValidator before it is set.
     */
    private static void setCustomHttpHeaders(RemoteRepositoryRepoTypeConfig repoTypeConfig, Object value) {
        // A null value resets to an empty list, and the validator is not run on this path.
        if (value == null) {
            repoTypeConfig.setCustomHttpHeaders(new ArrayList<>());
            return;
        }

        List<?> rawList;
        if (value instanceof List<?>) {
            rawList = (List<?>) value;
        } else if (value instanceof Map<?, ?>) {
            Map<?, ?> map = (Map<?, ?>) value;
            // An empty map gives no headers, and the validator then runs on the empty list. A map
            // with a "name" key is wrapped as a single header, even if it also holds other keys.
            if (map.isEmpty()) {
                rawList = List.of();
            } else if (map.containsKey("name")) {
                // A single header given directly as a map
                rawList = List.of(map);
            } else {
                // Keys are header indices; sort by numeric value to restore order
                rawList = map.entrySet().stream()
                        .sorted(Comparator.comparingInt(e -> {
                            // Numeric keys are trimmed and ordered by value, so "10" comes after
                            // "2" instead of before it as text ordering would place it.
                            // Non-numeric keys map to Integer.MAX_VALUE and go last. Example:
                            // {"1": h2, " 0": h1, "x": h3} gives [h1, h2, h3]. Stream sorting is
                            // stable, so several non-numeric keys keep the map's iteration order
                            // among themselves.
                            try {
                                return Integer.parseInt(e.getKey().toString().trim());
                            } catch (NumberFormatException ex) {
                                return Integer.MAX_VALUE;
                            }
                        }))
                        .map(Map.Entry::getValue)
                        .toList();

                // The index-keyed form may hold only maps, so a scalar value such as {"0": "X-A"}
                // is rejected here.
                if (rawList.stream().anyMatch(v -> !(v instanceof Map<?, ?>))) {
                    throw new IllegalArgumentException(
                            "Invalid customHttpHeaders value: expected a list");
                }
            }
        } else {
            // Strings, numbers and any other values that are neither a list nor a map are
            // rejected.
            throw new IllegalArgumentException(
                    "Invalid customHttpHeaders value: expected a list");
        }

        List<CustomHttpHeader> headers = new ArrayList<>();
        for (Object entry : rawList) {
            // Checked again because a plain List may hold any element type; the single-map and
            // index-keyed paths already ensure maps.
            if (entry instanceof Map<?, ?> map) {
                // A missing or null name or value becomes an empty string rather than null;
                // whether that is allowed is left to the validator.
                String name = map.get("name") != null ? String.valueOf(map.get("name")) : "";
                String headerValue = map.get("value") != null ? String.valueOf(map.get("value")) : "";
                Object sens = map.get("sensitive");
                // sensitive accepts Boolean true or any value whose text is a case-insensitive
                // "true"; a missing or null value means false.
                boolean sensitive = sens instanceof Boolean
                        ? (Boolean) sens
                        : (sens != null && Boolean.parseBoolean(String.valueOf(sens)));
                headers.add(new CustomHttpHeader(name, headerValue, sensitive));
            } else {
                throw new IllegalArgumentException(
                        "Invalid customHttpHeaders entry: expected a map");
            }
        }
        // If validation throws, the setter below is never reached and the earlier list stays on
        // the config.
        CustomHttpHeaderValidator.validate(headers);
        repoTypeConfig.setCustomHttpHeaders(headers);
    }

    /**
     * Merges incoming contentSynchronisation keys into the existing object, creating one if there
     * is none, and always sets it back on the config. The annotation covers the unchecked cast of
     * value to a string-keyed map.
     */
    @SuppressWarnings("unchecked")
    private static void setContentSynchronisation(RemoteRepositoryRepoTypeConfig repoTypeConfig, Object value) {
        ContentSynchronisation contentSynchronisation = repoTypeConfig.getContentSynchronisation() != null
                ? repoTypeConfig.getContentSynchronisation() : new ContentSynchronisation();
        // A non-map value throws ClassCastException, which buildRepoTypeConfig turns into an
        // IllegalArgumentException naming contentSynchronisation.
        Map<String, Object> contentSynchronisationNewValues = (Map<String, Object>) value;
        for (Map.Entry<String, Object> contentSynchronisationNewValue : contentSynchronisationNewValues.entrySet()) {
            switch (contentSynchronisationNewValue.getKey()) {
                case ENABLED:
                    contentSynchronisation.setEnabled(Boolean.parseBoolean(String.valueOf(contentSynchronisationNewValue.getValue())));
                    break;
                case "properties":
                    setProperties(contentSynchronisationNewValue, contentSynchronisation);
                    break;
                case "statistics":
                    setStatistics(contentSynchronisationNewValue, contentSynchronisation);
                    break;
                case "source":
                    setSource(contentSynchronisationNewValue, contentSynchronisation);
                    break;
                default:
                    log.trace("No content set for {}", contentSynchronisationNewValue.getKey());
            }
        }
        // Set even when no key matched, so a config that had none gains an empty
        // ContentSynchronisation.
        repoTypeConfig.setContentSynchronisation(contentSynchronisation);
    }

    /**
     * The sub-readers share one pattern: reuse the existing part or make a fresh one, apply the
     * flag only when the incoming map is non-empty, then attach it. With {"source": {}} nothing
     * changes. With {"source": {"other": 1}} originAbsenceDetection is set to false, because the
     * missing key reads as "null".
     */
    private static void setSource(Map.Entry<String, Object> contentSynchronisationNewValue,
                                  ContentSynchronisation contentSynchronisation) {
        SourceContent sourceContent = new SourceContent();
        if (contentSynchronisation.getSource() != null) {
            sourceContent = contentSynchronisation.getSource();
        }
        // The cast needs a HashMap or a subclass such as LinkedHashMap; other Map types throw
        // ClassCastException, which is caught in buildRepoTypeConfig.
        HashMap<?, ?> sourceContentNewValues = (HashMap<?, ?>) contentSynchronisationNewValue.getValue();
        if (!sourceContentNewValues.isEmpty()) {
            sourceContent.setOriginAbsenceDetection(Boolean.
                    parseBoolean(String.valueOf(sourceContentNewValues.get("originAbsenceDetection"))));
            // Attached only on this path, so an empty incoming map never adds a new SourceContent.
            contentSynchronisation.setSource(sourceContent);
        }
    }

    /**
     * Same pattern for the statistics flag, read under ENABLED.
     */
    private static void setStatistics(Map.Entry<String, Object> contentSynchronisationNewValue,
                                      ContentSynchronisation contentSynchronisation) {
        StatisticsContent statisticsContent = new StatisticsContent();
        if (contentSynchronisation.getStatistics() != null) {
            statisticsContent = contentSynchronisation.getStatistics();
        }
        HashMap<?, ?> statisticsContentNewValues = (HashMap<?, ?>) contentSynchronisationNewValue.getValue();
        if (!statisticsContentNewValues.isEmpty()) {
            statisticsContent.setEnabled(Boolean.parseBoolean(String.valueOf(statisticsContentNewValues.get(ENABLED))));
            contentSynchronisation.setStatistics(statisticsContent);
        }
    }

    /**
     * Same pattern for the properties flag, with the existing part picked by a conditional
     * expression instead of a reassignment.
     */
    private static void setProperties(Map.Entry<String, Object> contentSynchronisationNewValue,
                                      ContentSynchronisation contentSynchronisation) {
        PropertiesContent propertiesContent = contentSynchronisation.getProperties() != null
                ? contentSynchronisation.getProperties() : new PropertiesContent();
        HashMap<?, ?> propertiesContentNewValues = (HashMap<?, ?>) contentSynchronisationNewValue.getValue();
        if (!propertiesContentNewValues.isEmpty()) {
            propertiesContent.setEnabled(Boolean.parseBoolean(String.valueOf(propertiesContentNewValues.get(ENABLED))));
            contentSynchronisation.setProperties(propertiesContent);
        }
    }

    /**
     * Stores the proxy key only when the descriptor knows it. An unknown name is logged at debug
     * level and the earlier proxyRef is kept. A null value is looked up as the text "null".
     */
    private static void setProxyRef(CentralConfigDescriptor descriptor, RemoteRepositoryRepoTypeConfig repoTypeConfig, Object value) {
        String proxyRef = String.valueOf(value);
        if (descriptor.getProxy(proxyRef) == null) {
            log.debug("Proxy '{}' does not exist in the config descriptor", proxyRef);
        } else {
            repoTypeConfig.setProxyRef(proxyRef);
        }
    }

    /**
     * Shared copy helper for package-type fields. It writes only on an exact key match and stores
     * under that same key, so the key argument is both the filter and the target name. Values go
     * through customValueOf, the same conversion used for several string fields of the repo-type
     * config.
     */
    private static void addValueToPackageTypeConfigIfNeeded(String key, Map<String, String> packageTypeConfig, Map.Entry<?, ?> entry) {
        if (key.equals(entry.getKey())) {
            packageTypeConfig.put(key, RepoConfigMigrationPatchUtils.customValueOf(entry.getValue()));
        }
    }
}
