/*
 * Turns a remote repository descriptor into a nested map of plain values, keyed by field name, for
 * storage as a repository config. map writes the fixed top-level entries, takes the base and
 * security sections from RepoConfigMigrationMapperUtils, and builds the package-type and
 * remote-type sections itself. The package-type section comes from a single if/else chain on the
 * repository type and holds only strings. The remote-type section keeps Java booleans, numbers,
 * lists and nested maps. The class has no fields, so each call works only on the descriptor it is
 * given.
 */
package org.talleto.repo.migration.mappers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talleto.descriptor.repo.CocoaPodsConfiguration;
import org.talleto.descriptor.repo.HelmConfiguration;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VcsGitConfiguration;
import org.talleto.repo.ChecksumPolicyType;
import org.talleto.repo.RepoDetailsType;
import org.talleto.util.PackageTypeConfigFields;

/**
 * New maps are built on every call to map, and getRepoType always reports REMOTE, which the caller
 * stores alongside the converted JSON.
 */
public class RemoteRepositoryDescriptorMapper implements RepoConfigMapper<RemoteRepoDescriptor> {

    @Override
    public Map<String, Object> map(RemoteRepoDescriptor descriptor) {
        Map<String, Object> repositoryConfig = new HashMap<>();
        repositoryConfig.put("key", descriptor.getKey());
        repositoryConfig.put("packageType", descriptor.getType().getType());
        // "type" is always the literal "remote", while "packageType" carries the descriptor's own
        // RepoType string, so the two keys answer different questions.
        repositoryConfig.put("type", "remote");
        repositoryConfig.put("baseConfig", RepoConfigMigrationMapperUtils.buildBaseConfig(descriptor));
        // The cast throws ClassCastException for a descriptor that is not an HttpRepoDescriptor.
        // The returned string map is copied into a new HashMap before it is stored.
        repositoryConfig.put("packageTypeConfig", new HashMap<>(buildPackageTypeConfig((HttpRepoDescriptor) descriptor)));
        repositoryConfig.put("repoTypeConfig", buildRepoTypeConfig((HttpRepoDescriptor) descriptor));
        repositoryConfig.put("securityConfig", RepoConfigMigrationMapperUtils.buildSecurityConfig(descriptor));

        return repositoryConfig;
    }

    @Override
    public RepoDetailsType getRepoType() {
        return RepoDetailsType.REMOTE;
    }

    /**
     * Only the first condition that matches adds entries, and a type with no branch yields an
     * empty map. Every value is a string: for example, a Conan descriptor with forced
     * authentication gives {"forceConanAuthentication": "true"}.
     */
    private Map<String, String> buildPackageTypeConfig(HttpRepoDescriptor descriptor) {
        Map<String, String> packageTypeConfig = new HashMap<>();

        // The Maven-group test runs before every named type, so a type in that group never reaches
        // a later branch.
        if (descriptor.getType().isMavenGroup()) {
            packageTypeConfig.put("suppressPomConsistencyChecks", String.valueOf(descriptor.isSuppressPomConsistencyChecks()));
            packageTypeConfig.put("fetchJarsEagerly", String.valueOf(descriptor.isFetchJarsEagerly()));
            packageTypeConfig.put("fetchSourcesEagerly", String.valueOf(descriptor.isFetchSourcesEagerly()));
            packageTypeConfig.put("rejectInvalidJars", String.valueOf(descriptor.isRejectInvalidJars()));
            // P2 keys are written only inside the Maven-group branch and only when an original URL
            // is set. A P2 descriptor without that URL gets just the four Maven flags.
            if (RepoType.P2.equals(descriptor.getType()) && descriptor.getP2OriginalUrl() != null) {
                packageTypeConfig.put("p2OriginalUrl", String.valueOf(descriptor.getP2OriginalUrl()));
                packageTypeConfig.put("forceP2Authentication", String.valueOf(descriptor.isForceP2Authentication()));
            }
        } else if (RepoType.Debian.equals(descriptor.getType())) {
            packageTypeConfig.put("ddebSupported", String.valueOf(descriptor.isDdebSupported()));
        } else if (RepoType.Cargo.equals(descriptor.getType())) {
            packageTypeConfig.put("cargoAnonymousAccess", String.valueOf(descriptor.isCargoAnonymousAccess()));
            packageTypeConfig.put("cargoInternalIndex", String.valueOf(descriptor.isCargoInternalIndex()));
            // gitRegistryUrl is left out when either the git config or its registry URL is
            // missing.
            if (descriptor.getGit() != null && descriptor.getGit().getRegistryUrl() != null) {
                packageTypeConfig.put("gitRegistryUrl", descriptor.getGit().getRegistryUrl());
            }
        } else if (RepoType.Bower.equals(descriptor.getType())) {
            if (descriptor.getBower() != null) {
                packageTypeConfig.put("bowerRegistryUrl", descriptor.getBower().getBowerRegistryUrl());
            }
            // Bower, CocoaPods, Composer and Go write the same three VCS keys, and
            // vcsGitDownloadUrl appears only when a download URL exists.
            if (descriptor.getVcs() != null) {
                packageTypeConfig.put("vcsType", descriptor.getVcs().getType().name());
                packageTypeConfig.put("vcsGitProvider", descriptor.getVcs().getGit().getProvider().name());
                if (descriptor.getVcs().getGit().getDownloadUrl() != null) {
                    packageTypeConfig.put("vcsGitDownloadUrl", descriptor.getVcs().getGit().getDownloadUrl());
                }
            }
        } else if (RepoType.CocoaPods.equals(descriptor.getType())) {
            CocoaPodsConfiguration cocoaPodsConfiguration = descriptor.getCocoaPods();
            if (cocoaPodsConfiguration != null) {
                // Both URLs are put directly, so a missing value is stored as a null entry rather
                // than being left out.
                packageTypeConfig.put("cocoaPodsSpecsRepoUrl", cocoaPodsConfiguration.getCocoaPodsSpecsRepoUrl());
                packageTypeConfig.put(PackageTypeConfigFields.COCOA_PODS_CDN_URL.getKey(), cocoaPodsConfiguration.getCocoaPodsCdnUrl());
                VcsGitConfiguration specRepoProvider = cocoaPodsConfiguration.getSpecRepoProvider();
                if (specRepoProvider != null) {
                    if (specRepoProvider.getDownloadUrl() != null) {
                        packageTypeConfig.put("specsRepoDownloadUrl", specRepoProvider.getDownloadUrl());
                    }
                    // The provider name is written even when the download URL is absent.
                    packageTypeConfig.put("specsRepoDownloadProvider", specRepoProvider.getProvider().name());
                }
            }
            if (descriptor.getVcs() != null) {
                packageTypeConfig.put("vcsType", descriptor.getVcs().getType().name());
                packageTypeConfig.put("vcsGitProvider", descriptor.getVcs().getGit().getProvider().name());
                if (descriptor.getVcs().getGit().getDownloadUrl() != null) {
                    packageTypeConfig.put("vcsGitDownloadUrl", descriptor.getVcs().getGit().getDownloadUrl());
                }
            }
            // The external dependency settings are added into this same map by the utility,
            // alongside the CocoaPods keys.
            RepoConfigMigrationMapperUtils.externalDependenciesToConfig(packageTypeConfig, descriptor.getExternalDependencies());
        } else if (RepoType.Composer.equals(descriptor.getType())) {
            if (descriptor.getComposer() != null) {
                packageTypeConfig.put("composerRegistryUrl", descriptor.getComposer().getComposerRegistryUrl());
            }
            if (descriptor.getVcs() != null) {
                packageTypeConfig.put("vcsType", descriptor.getVcs().getType().name());
                packageTypeConfig.put("vcsGitProvider", descriptor.getVcs().getGit().getProvider().name());
                if (descriptor.getVcs().getGit().getDownloadUrl() != null) {
                    packageTypeConfig.put("vcsGitDownloadUrl", descriptor.getVcs().getGit().getDownloadUrl());
                }
            }
        } else if (descriptor.getType().isDockerGroup()) {
            // Enum values are stored by name and numbers as text, so a maxUniqueTags of 0 becomes
            // "0".
            packageTypeConfig.put("dockerApiVersion", descriptor.getDockerApiVersion().name());
            packageTypeConfig.put("blockPushingSchema1", String.valueOf(descriptor.isBlockPushingSchema1()));
            packageTypeConfig.put("maxUniqueTags", String.valueOf(descriptor.getMaxUniqueTags()));
            packageTypeConfig.put("dockerProjectId", descriptor.getDockerProjectId());
            RepoConfigMigrationMapperUtils.externalDependenciesToConfig(packageTypeConfig, descriptor.getExternalDependencies());
        } else if (RepoType.Helm.equals(descriptor.getType())) {
            HelmConfiguration helmConfig = descriptor.getHelm();
            // chartsBaseUrl is written only when both the Helm config and its URL are present.
            if (helmConfig != null && helmConfig.getChartsBaseUrl() != null) {
                packageTypeConfig.put("chartsBaseUrl", String.valueOf(descriptor.getHelm().getChartsBaseUrl()));
            }
            RepoConfigMigrationMapperUtils.externalDependenciesToConfig(packageTypeConfig, descriptor.getExternalDependencies());
        } else if (RepoType.NuGet.equals(descriptor.getType())) {
            if (descriptor.getNuget() != null) {
                // String.valueOf turns a null feed URL or path into the text "null". The symbol
                // server URL on the following lines is put as is, so it can be a real null.
                packageTypeConfig.put("v3FeedUrl", String.valueOf(descriptor.getNuget().getV3FeedUrl()));
                packageTypeConfig.put("feedContextPath", String.valueOf(descriptor.getNuget().getFeedContextPath()));
                packageTypeConfig.put("downloadContextPath", String.valueOf(descriptor.getNuget().getDownloadContextPath()));
                packageTypeConfig.put(PackageTypeConfigFields.SYMBOL_SERVER_URL.getKey(), descriptor.getNuget().getSymbolServerUrl());
            }
            // This key sits outside the null check, so every NuGet descriptor gets it.
            packageTypeConfig.put("forceNugetAuthentication", String.valueOf(descriptor.isForceNugetAuthentication()));
        } else if (RepoType.Pypi.equals(descriptor.getType())) {
            if (descriptor.getPypi() != null) {
                // The registry URL and suffix are always written once a PyPI config exists, while
                // the two context paths appear only when set.
                packageTypeConfig.put("pyPIRegistryUrl", String.valueOf(descriptor.getPypi().getPyPIRegistryUrl()));
                if (descriptor.getPypi().getPackagesContextPath() != null) {
                    packageTypeConfig.put("packagesContextPath", String.valueOf(descriptor.getPypi().getPackagesContextPath()));
                }
                packageTypeConfig.put("repositorySuffix", String.valueOf(descriptor.getPypi().getRepositorySuffix()));
                if (descriptor.getPypi().getIndexContextPath() != null) {
                    packageTypeConfig.put("indexContextPath", String.valueOf(descriptor.getPypi().getIndexContextPath()));
                }
            }
        } else if (RepoType.VCS.equals(descriptor.getType())) {
            if (descriptor.getVcs() != null) {
                // The git provider and download URL are written only when a git config exists, but
                // vcsType is still written without one.
                if (descriptor.getVcs().getGit() != null) {
                    packageTypeConfig.put("vcsGitProvider", descriptor.getVcs().getGit().getProvider().name());
                    if (descriptor.getVcs().getGit().getDownloadUrl() != null) {
                        packageTypeConfig.put("vcsGitDownloadUrl", descriptor.getVcs().getGit().getDownloadUrl());
                    }
                }
                packageTypeConfig.put("vcsType", descriptor.getVcs().getType().name());
            }
        } else if (RepoType.Terraform.equals(descriptor.getType())) {
            if (descriptor.getTerraform() != null) {
                packageTypeConfig.put("terraformProvidersUrl", descriptor.getTerraform().getTerraformProvidersUrl());
                packageTypeConfig.put("terraformRegistryUrl", descriptor.getTerraform().getTerraformRegistryUrl());
            }
        } else if (RepoType.Go.equals(descriptor.getType())) {
            if (descriptor.getVcs() != null) {
                packageTypeConfig.put("vcsType", descriptor.getVcs().getType().name());
                packageTypeConfig.put("vcsGitProvider", descriptor.getVcs().getGit().getProvider().name());
                if (descriptor.getVcs().getGit().getDownloadUrl() != null) {
                    packageTypeConfig.put("vcsGitDownloadUrl", descriptor.getVcs().getGit().getDownloadUrl());
                }
            }
            RepoConfigMigrationMapperUtils.externalDependenciesToConfig(packageTypeConfig, descriptor.getExternalDependencies());
        } else if (RepoType.Conan.equals(descriptor.getType())) {
            packageTypeConfig.put("forceConanAuthentication", String.valueOf(descriptor.isForceConanAuthentication()));
        } else if (RepoType.Swift.equals(descriptor.getType())) {
            RepoConfigMigrationMapperUtils.externalDependenciesToConfig(packageTypeConfig, descriptor.getExternalDependencies());
        } else if (RepoType.Hex.equals(descriptor.getType())) {
            // A Hex URL or key that is absent becomes the text "null".
            packageTypeConfig.put("hexRepositoryUrl", String.valueOf(descriptor.getHexRepositoryUrl()));
            packageTypeConfig.put("hexPublicKey", String.valueOf(descriptor.getHexPublicKey()));
        }
        return packageTypeConfig;
    }

    /**
     * Values keep their Java types here rather than being turned into strings. A nested section is
     * added only when its sub-config exists, so a missing sub-config leaves the key out instead of
     * storing null.
     */
    private Map<String, Object> buildRepoTypeConfig(HttpRepoDescriptor descriptor) {
        Map<String, Object> remoteConfig = new HashMap<>();
        remoteConfig.put("handleReleases", descriptor.isHandleReleases());
        remoteConfig.put("handleSnapshots", descriptor.isHandleSnapshots());
        remoteConfig.put("maxUniqueSnapshots", descriptor.getMaxUniqueSnapshots());

        // The CDN redirect section carries only its enabled flag.
        if (descriptor.getCdnRedirectRepoConfig() != null) {
            Map<String, Object> cdnRedirectRepoConfig = new HashMap<>();
            cdnRedirectRepoConfig.put("enabled", descriptor.getCdnRedirectRepoConfig().isEnabled());
            remoteConfig.put("cdnRedirectRepoConfig", cdnRedirectRepoConfig);
        }

        if (descriptor.getDownloadRedirectConfig() != null) {
            Map<String, Object> downloadRedirectConfig = new HashMap<>();
            downloadRedirectConfig.put("enabled", descriptor.getDownloadRedirectConfig().isEnabled());
            remoteConfig.put("downloadRedirectConfig", downloadRedirectConfig);
        }

        // Credentials and local address are stored even when null, since HashMap accepts null
        // values.
        remoteConfig.put("username", descriptor.getUsername());
        remoteConfig.put("password", descriptor.getPassword());
        remoteConfig.put("localAddress", descriptor.getLocalAddress());

        // The layout and proxy are stored as references by name and key, not as embedded objects,
        // and each key is omitted when none is set.
        if (descriptor.getRemoteRepoLayout() != null) {
            remoteConfig.put("remoteRepoLayoutRef", descriptor.getRemoteRepoLayout().getName());
        }

        if (descriptor.getProxy() != null) {
            remoteConfig.put("proxyRef", descriptor.getProxy().getKey());
        }

        remoteConfig.put("disableProxy", descriptor.isDisableProxy());

        // Property sets become their names, in the descriptor's iteration order. The list is empty
        // when there are none.
        List<String> propertySetRefs = new ArrayList<>();
        descriptor.getPropertySets().forEach(p -> {
            propertySetRefs.add(p.getName());
        });
        remoteConfig.put("propertySetRefs", propertySetRefs);

        // The descriptor's policy enum is translated by constant name into ChecksumPolicyType.
        // valueOf throws IllegalArgumentException if that name has no matching constant.
        remoteConfig.put("checksumPolicyType", ChecksumPolicyType.valueOf(descriptor.getChecksumPolicyType().name()));
        remoteConfig.put("assumedOfflinePeriodSecs", descriptor.getAssumedOfflinePeriodSecs());
        remoteConfig.put("retrievalCachePeriodSecs", descriptor.getRetrievalCachePeriodSecs());
        remoteConfig.put("missedRetrievalCachePeriodSecs", descriptor.getMissedRetrievalCachePeriodSecs());
        remoteConfig.put("metadataRetrievalTimeoutSecs", descriptor.getMetadataRetrievalTimeoutSecs());
        remoteConfig.put("socketTimeoutMillis", descriptor.getSocketTimeoutMillis());
        remoteConfig.put("unusedArtifactsCleanupPeriodHours", descriptor.getUnusedArtifactsCleanupPeriodHours());
        remoteConfig.put("clientTlsCertificate", descriptor.getClientTlsCertificate());

        // Content synchronisation becomes a nested map whose properties, source and statistics
        // sub-maps each appear only when their part is present.
        if (descriptor.getContentSynchronisation() != null) {
            Map<String, Object> contentSynchronisation = new HashMap<>();
            contentSynchronisation.put("enabled", descriptor.getContentSynchronisation().isEnabled());

            if (descriptor.getContentSynchronisation().getProperties() != null) {
                Map<String, Object> properties = new HashMap<>();
                properties.put("enabled", descriptor.getContentSynchronisation().getProperties().isEnabled());
                contentSynchronisation.put("properties", properties);
            }

            if (descriptor.getContentSynchronisation().getSource() != null) {
                Map<String, Object> source = new HashMap<>();
                source.put("originAbsenceDetection", descriptor.getContentSynchronisation().getSource().isOriginAbsenceDetection());
                contentSynchronisation.put("source", source);
            }

            if (descriptor.getContentSynchronisation().getStatistics() != null) {
                Map<String, Object> statistics = new HashMap<>();
                statistics.put("enabled", descriptor.getContentSynchronisation().getStatistics().isEnabled());
                contentSynchronisation.put("statistics", statistics);
            }

            remoteConfig.put("contentSynchronisation", contentSynchronisation);
        }

        // Query params, URL and the MIME override list are stored as returned, with no copying or
        // formatting.
        remoteConfig.put("queryParams", descriptor.getQueryParams());
        remoteConfig.put("url", descriptor.getUrl());
        remoteConfig.put("mismatchingMimeTypesOverrideList", descriptor.getMismatchingMimeTypesOverrideList());

        // The remaining flags are stored as Boolean values, unlike the string flags in the
        // package-type section.
        remoteConfig.put("synchronizeProperties", descriptor.isSynchronizeProperties());
        remoteConfig.put("shareConfiguration", descriptor.isShareConfiguration());
        remoteConfig.put("storeArtifactsLocally", descriptor.isStoreArtifactsLocally());
        remoteConfig.put("hardFail", descriptor.isHardFail());
        remoteConfig.put("enableCookieManagement", descriptor.isEnableCookieManagement());
        remoteConfig.put("blackedOut", descriptor.isBlackedOut());
        remoteConfig.put("allowAnyHostAuth", descriptor.isAllowAnyHostAuth());
        remoteConfig.put("archiveBrowsingEnabled", descriptor.isArchiveBrowsingEnabled());
        remoteConfig.put("blockMismatchingMimeTypes", descriptor.isBlockMismatchingMimeTypes());
        remoteConfig.put("bypassHeadRequests", descriptor.isBypassHeadRequests());
        remoteConfig.put("disableUrlNormalization", descriptor.isDisableUrlNormalization());
        remoteConfig.put("listRemoteFolderItems", descriptor.isListRemoteFolderItems());
        remoteConfig.put("offline", descriptor.isOffline());
        remoteConfig.put("propagateQueryParams", descriptor.isPropagateQueryParams());
        remoteConfig.put("enableTokenAuthentication", descriptor.isEnableTokenAuthentication());
        remoteConfig.put("priorityResolution", descriptor.isPriorityResolution());

        return remoteConfig;
    }
}
