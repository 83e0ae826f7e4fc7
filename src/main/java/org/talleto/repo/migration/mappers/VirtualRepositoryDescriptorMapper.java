/*
 * Turns a virtual repository descriptor into a nested map of plain values. The top level holds
 * key, packageType and the fixed type "virtual", plus four section maps: baseConfig,
 * packageTypeConfig, repoTypeConfig and securityConfig. Package-type settings are strings, while
 * the other sections keep their native value types. Each private builder reads only the descriptor
 * and returns a new HashMap, so the calls do not depend on one another's order.
 */
package org.talleto.repo.migration.mappers;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.repo.RepoDetailsType;

import static org.talleto.descriptor.repo.RepositoryConfigSource.entityToFlatMapKeys;
import static org.talleto.repo.migration.mappers.RepoConfigMigrationMapperUtils.buildBaseConfig;
import static org.talleto.repo.migration.mappers.RepoConfigMigrationMapperUtils.externalDependenciesToConfig;

public class VirtualRepositoryDescriptorMapper implements RepoConfigMapper<VirtualRepoDescriptor> {
    @Override
    public Map<String, Object> map(VirtualRepoDescriptor descriptor) {
        Map<String, Object> repositoryConfig = new HashMap<>();
        repositoryConfig.put("key", descriptor.getKey());
        repositoryConfig.put("packageType", descriptor.getType().getType());
        // The type is always "virtual", whatever the package type; getRepoType reports VIRTUAL to
        // match.
        repositoryConfig.put("type", "virtual");
        repositoryConfig.put("baseConfig", buildBaseConfig(descriptor));
        // The section is stored as a separate HashMap copy of the builder's result.
        repositoryConfig.put("packageTypeConfig", new HashMap<>(buildPackageTypeConfig(descriptor)));
        repositoryConfig.put("repoTypeConfig", buildRepoTypeConfig(descriptor));
        repositoryConfig.put("securityConfig", buildSecurityConfig(descriptor));
        return repositoryConfig;
    }

    @Override
    public RepoDetailsType getRepoType() {
        return RepoDetailsType.VIRTUAL;
    }

    /**
     * The first matching branch wins, so Helm, Bower and Npm are tested before the Docker and
     * Maven group checks. A type with no branch gets an empty map. String.valueOf turns a null
     * field into "null"; for example, an unset Docker API version is stored as "null".
     */
    private Map<String, String> buildPackageTypeConfig(VirtualRepoDescriptor descriptor) {
        Map<String, String> packageTypeConfig = new HashMap<>();
        if (RepoType.Helm.equals(descriptor.getType())) {
            packageTypeConfig.put("useNamespaces", String.valueOf(descriptor.isUseNamespaces()));
        } else if (RepoType.Bower.equals(descriptor.getType())) {
            externalDependenciesToConfig(packageTypeConfig, descriptor.getExternalDependencies());
        } else if (RepoType.Npm.equals(descriptor.getType())) {
            externalDependenciesToConfig(packageTypeConfig, descriptor.getExternalDependencies());
        } else if (RepoType.Cargo.equals(descriptor.getType())) {
            // Cargo anonymous access is written only when the descriptor has a cargo config;
            // otherwise the key is left out.
            if (descriptor.getCargoConfig() != null) {
                packageTypeConfig.put("cargoAnonymousAccess", String.valueOf(descriptor.getCargoConfig().isCargoAnonymousAccess()));
            }
        } else if (RepoType.Debian.equals(descriptor.getType())) {
            packageTypeConfig.put("ddebSupported", String.valueOf(descriptor.isDdebSupported()));
            // The compression formats are flattened into several keys under the given prefix,
            // while the default architectures go in as one string.
            entityToFlatMapKeys(descriptor.getDebianOptionalIndexCompressionFormats(), "debianOptionalIndexCompressionFormats", packageTypeConfig);
            packageTypeConfig.put("debianDefaultArchitectures", String.valueOf(descriptor.getDebianDefaultArchitectures()));
        } else if (descriptor.getType().isDockerGroup()) {
            packageTypeConfig.put("dockerApiVersion", String.valueOf(descriptor.getDockerApiVersion()));
            packageTypeConfig.put("resolveDockerTagsByTimestamp", String.valueOf(descriptor.isResolveDockerTagsByTimestamp()));
            packageTypeConfig.put("cachingLocalForeignLayersEnabled", String.valueOf(descriptor.isCachingLocalForeignLayersEnabled()));
        } else if (descriptor.getType().isMavenGroup()) {
            packageTypeConfig.put("pomRepositoryReferencesCleanupPolicy", String.valueOf(descriptor.getPomRepositoryReferencesCleanupPolicy()));
            packageTypeConfig.put("forceMavenAuthentication", String.valueOf(descriptor.isForceMavenAuthentication()));
            // The P2 URLs and forceP2Authentication are written only for P2 with a non-null URL
            // list. Other Maven-group types still get the pom cleanup and Maven authentication
            // keys.
            if (RepoType.P2.equals(descriptor.getType()) && descriptor.getP2() != null
                    && descriptor.getP2().getUrls() != null) {
                entityToFlatMapKeys(descriptor.getP2().getUrls(), "urls", packageTypeConfig);
                packageTypeConfig.put("forceP2Authentication", String.valueOf(descriptor.isForceP2Authentication()));
            }
        } else if (RepoType.NuGet.equals(descriptor.getType())) {
            packageTypeConfig.put("forceNugetAuthentication", String.valueOf(descriptor.isForceNugetAuthentication()));
        } else if (RepoType.Go.equals(descriptor.getType())) {
            externalDependenciesToConfig(packageTypeConfig, descriptor.getExternalDependencies());
        } else if (RepoType.Conan.equals(descriptor.getType())) {
            packageTypeConfig.put("forceConanAuthentication", String.valueOf(descriptor.isForceConanAuthentication()));
        }
        return packageTypeConfig;
    }

    private Map<String, Object> buildRepoTypeConfig(VirtualRepoDescriptor descriptor) {
        Map<String, Object> virtualConfig = new HashMap<>();
        // Member repositories become a list of their keys, in the order the descriptor returns
        // them.
        virtualConfig.put("repositoryRefs", descriptor.getRepositories().stream().map(RepoDescriptor::getKey).collect(Collectors.toList()));
        // defaultDeploymentRepoRef is left out when no default deployment repository is set,
        // rather than stored as null.
        if (descriptor.getDefaultDeploymentRepo() != null) {
            virtualConfig.put("defaultDeploymentRepoRef", descriptor.getDefaultDeploymentRepo().getKey());
        }
        virtualConfig.put("artifactoryRequestsCanRetrieveRemoteArtifacts", descriptor.isArtifactoryRequestsCanRetrieveRemoteArtifacts());

        // The cache section appears only when the descriptor has one. It carries just the
        // retrieval period in seconds, as its own nested map.
        if (descriptor.getVirtualCacheConfig() != null) {
            Map<String, Object> virtualCacheConfigNew = new HashMap<>();
            virtualCacheConfigNew.put("virtualRetrievalCachePeriodSecs", descriptor.getVirtualCacheConfig().getVirtualRetrievalCachePeriodSecs());
            virtualConfig.put("virtualCacheConfig", virtualCacheConfigNew);
        }

        return virtualConfig;
    }

    private Map<String, Object> buildSecurityConfig(VirtualRepoDescriptor descriptor) {
        Map<String, Object> securityConfig = new HashMap<>();
        // Key pair references are added only when present. signedUrlTtl, hideUnauthorizedResources
        // and keyPair are always put, even when null, because HashMap allows null values.
        if (descriptor.getPrimaryKeyPairDescriptor() != null) {
            securityConfig.put("primaryKeyPairRef", descriptor.getPrimaryKeyPairDescriptor().getKey());
        }
        if (descriptor.getSecondaryKeyPairDescriptor() != null) {
            securityConfig.put("secondaryKeyPairRef", descriptor.getSecondaryKeyPairDescriptor().getKey());
        }
        securityConfig.put("signedUrlTtl", descriptor.getSignedUrlTtl());
        securityConfig.put("hideUnauthorizedResources", descriptor.isHideUnauthorizedResources());
        securityConfig.put("keyPair", descriptor.getKeyPair());
        return securityConfig;
    }
}
