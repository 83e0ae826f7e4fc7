/*
 * Merges a map of new values into an existing virtual repository config, changing its sub-configs
 * in place. The entry method runs one builder per section in a fixed order: base, repository-type,
 * package-type, security and, only when the federation flag is on, federation members. Each local
 * builder walks the whole new-values map, acts only on the keys it knows and skips the rest.
 * Nested values are expected to be maps, and a ClassCastException while reading one becomes an
 * IllegalArgumentException that names the top-level key.
 */
package org.talleto.repo.migration.mappers;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.talleto.api.config.RepositoryConfigService;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.model.VirtualRepositoryRepoTypeConfig;
import org.talleto.repo.virtual.VirtualCacheConfig;
import org.talleto.util.PackageTypeConfigFields;

import static org.talleto.descriptor.repo.RepositoryConfigSource.entityToFlatMapKeys;
import static org.talleto.repo.migration.mappers.RepoConfigMigrationPatchUtils.buildBaseConfig;
import static org.talleto.repo.migration.mappers.RepoConfigMigrationPatchUtils.buildSecurityConfig;
import static org.talleto.repo.migration.mappers.RepoConfigMigrationPatchUtils.customValueOf;
import static org.talleto.repo.migration.mappers.RepoConfigMigrationPatchUtils.externalDependenciesToConfig;
import static org.talleto.repo.migration.mappers.RepoConfigMigrationPatchUtils.setCustomOrGlobalNugetNormalization;
import static org.talleto.repo.migration.mappers.RepoConfigMigrationPatchUtils.setFederationMembers;

public class VirtualRepoConfigMapper {
    private VirtualRepoConfigMapper() {
        //Static class should not be instantiated
    }

    /**
     * Returns the same instance it was given, not a copy, so callers see the changes through
     * either reference. Each builder gets the full new-values map and picks out its own keys.
     */
    public static VirtualRepoConfig mapVirtualRepoConfig(VirtualRepoConfig virtualRepoConfig, Map<String, Object> newValues,
                                                         CentralConfigDescriptor descriptor, RepositoryConfigService repositoryConfigService) {
        buildBaseConfig(virtualRepoConfig.getBaseConfig(), newValues, descriptor);
        buildRepoTypeConfig(virtualRepoConfig.getRepoTypeConfig(), newValues);
        buildPackageTypeConfig(virtualRepoConfig.getPackageTypeConfig(), virtualRepoConfig.getPackageType(), newValues, descriptor);
        buildSecurityConfig(virtualRepoConfig.getSecurityConfig(), newValues, descriptor);
        buildFederationConfig(virtualRepoConfig, newValues);
        return virtualRepoConfig;
    }

    private static void buildFederationConfig(VirtualRepoConfig virtualRepoConfig, Map<String, Object> newValues) {
        // When the federation flag is off, federation members stay as they are, even if the new
        // values name some.
        if (!ConstantValues.virtualRepoFederationEnabled.getBoolean()) {
            return;
        }
        setFederationMembers(virtualRepoConfig, newValues);
    }

    /**
     * Reads only four keys: repositories, defaultDeploymentRepo,
     * artifactoryRequestsCanRetrieveRemoteArtifacts and virtualCacheConfig. A value that is not a
     * map under repositories or virtualCacheConfig raises an IllegalArgumentException such as "No
     * values under virtualCacheConfig".
     */
    private static void buildRepoTypeConfig(VirtualRepositoryRepoTypeConfig virtualRepositoryRepoTypeConfig, Map<?, ?> newValues) {
        for (Map.Entry<?, ?> newValue : newValues.entrySet()) {
            try {
                // Repository refs are keyed by their position: {0}, {1}, ...
                if ("repositories".equals(newValue.getKey())) {
                    if (newValue.getValue() != null) {
                        // The LinkedHashSet keeps index order and drops repeats. For example,
                        // {0}=a, {1}=b, {2}=a gives the refs [a, b].
                        LinkedHashSet<String> orderedRepoKeys = new LinkedHashSet<>();
                        Map<String, Object> repositories = (Map<String, Object>) newValue.getValue();
                        // Indexes run from 0 to size-1 and are looked up by building "{i}". The
                        // result therefore follows the numeric index, not the order in which the
                        // map iterates.
                        for (int i = 0; i < repositories.size(); i++) {
                            orderedRepoKeys.add(repositories.get("{" + i + "}").toString());
                        }
                        virtualRepositoryRepoTypeConfig.setRepositoryRefs(orderedRepoKeys.stream().toList());
                    } else {
                        // An explicit null under repositories clears the refs to an empty list,
                        // while a missing key leaves them unchanged.
                        virtualRepositoryRepoTypeConfig.setRepositoryRefs(Collections.emptyList());
                    }
                } else if ("defaultDeploymentRepo".equals(newValue.getKey())) {
                    virtualRepositoryRepoTypeConfig.setDefaultDeploymentRepoRef(customValueOf(newValue.getValue()));
                } else if ("artifactoryRequestsCanRetrieveRemoteArtifacts".equals(newValue.getKey())) {
                    // Boolean.parseBoolean is true only for "true" in any letter case. Anything
                    // else gives false, including a null value, which becomes the string "null".
                    virtualRepositoryRepoTypeConfig.setArtifactoryRequestsCanRetrieveRemoteArtifacts(Boolean.parseBoolean(String.valueOf(newValue.getValue())));
                }

                // This is a separate if, not part of the else-if chain. Because the keys differ,
                // at most one branch acts on any entry.
                if ("virtualCacheConfig".equals(newValue.getKey())) {
                    Map<?, ?> virtualCacheConfigNewValues = (Map<?, ?>) newValue.getValue();
                    for (Map.Entry<?, ?> virtualCacheConfigNewValue : virtualCacheConfigNewValues.entrySet()) {
                        if ("virtualRetrievalCachePeriodSecs".equals(virtualCacheConfigNewValue.getKey())) {
                            // A new VirtualCacheConfig replaces any existing one, and only the
                            // retrieval period is set on it. A non-numeric value throws
                            // NumberFormatException, which this catch does not turn into
                            // IllegalArgumentException.
                            VirtualCacheConfig virtualCacheConfig = new VirtualCacheConfig();
                            virtualCacheConfig.setVirtualRetrievalCachePeriodSecs(Long.parseLong(String.valueOf(virtualCacheConfigNewValue.getValue())));
                            virtualRepositoryRepoTypeConfig.setVirtualCacheConfig(virtualCacheConfig);
                        }
                    }
                }
            } catch (ClassCastException e) {
                throw new IllegalArgumentException("No values under " + newValue.getKey());
            }
        }
    }

    /**
     * For each entry in the new values, the repository type picks a helper, and that helper
     * decides whether the entry's key concerns it. With an empty new-values map no helper runs,
     * not even the external-dependencies one.
     */
    private static void buildPackageTypeConfig(Map<String, String> packageTypeConfig, RepoType repoType, Map<String, Object> newValues, CentralConfigDescriptor descriptor) {

        for (Map.Entry<String, Object> newValue : newValues.entrySet()) {
            try {
                switch (repoType) {
                    case Npm, Bower, Go ->
                            externalDependenciesToConfig(packageTypeConfig, newValues);
                    case Docker, OCI, HelmOCI ->
                            buildDockerPackageConfig(packageTypeConfig, newValue);
                    case NuGet ->
                            buildNugetTypeSpecificConfig(packageTypeConfig, newValue, descriptor);
                    case Maven, Ivy, Gradle, P2, SBT ->
                            buildMavenPackageConfig(packageTypeConfig, repoType, newValue);
                    case Helm -> {
                        // Helm settings sit in a nested map under "helm". Only useNamespaces is
                        // copied, as a string, and any sibling keys are ignored.
                        if ("helm".equals(newValue.getKey())) {
                            Map<?, ?> helmValues = (Map<?, ?>) newValue.getValue();
                            for (Map.Entry<?, ?> helmValue : helmValues.entrySet()) {
                                if ("useNamespaces".equals(helmValue.getKey())) {
                                    packageTypeConfig.put("useNamespaces", String.valueOf(helmValue.getValue()));
                                }
                            }
                        }
                    }
                    // Repository types not listed above leave the package-type config unchanged.
                    default -> {
                        //Do nothing
                    }
                }
            } catch (ClassCastException e) {
                throw new IllegalArgumentException("No values under " + newValue.getKey());
            }
        }
    }

    private static void buildNugetTypeSpecificConfig(Map<String, String> packageTypeConfig, Map.Entry<String, Object> newValue, CentralConfigDescriptor descriptor) {
        if (PackageTypeConfigFields.FORCE_NUGET_AUTHENTICATION.getKey().equals(newValue.getKey())) {
            // The incoming key comes from the PackageTypeConfigFields constant, but the value is
            // always stored under the literal "forceNugetAuthentication".
            packageTypeConfig.put("forceNugetAuthentication", customValueOf(newValue.getValue()));
        }
        // Runs for every entry, whatever its key, and is given the repositories general config
        // from the descriptor.
        setCustomOrGlobalNugetNormalization(packageTypeConfig, newValue, descriptor.getRepositoriesGeneralConfig());
    }

    /**
     * The pom cleanup and Maven authentication keys apply to every type routed here, while the two
     * P2 keys are honoured only when the type is P2.
     */
    private static void buildMavenPackageConfig(Map<String, String> packageTypeConfig, RepoType repoType, Map.Entry<String, Object> newValue) {
        if ("pomRepositoryReferencesCleanupPolicy".equals(newValue.getKey())) {
            packageTypeConfig.put("pomRepositoryReferencesCleanupPolicy", customValueOf(newValue.getValue()));
        } else if ("forceMavenAuthentication".equals(newValue.getKey())) {
            packageTypeConfig.put("forceMavenAuthentication", customValueOf(newValue.getValue()));
        } else if (RepoType.P2.equals(repoType) && "p2".equals(newValue.getKey())) {
            // P2 URLs arrive as a nested map under p2.urls. Its values are taken in the map's
            // iteration order and flattened into packageTypeConfig under the "urls" prefix.
            Map<?, ?> p2Values = (Map<?, ?>) newValue.getValue();
            Map<?, ?> urlsValues = (Map<?, ?>) p2Values.get("urls");
            // A URL value that is not a String throws ClassCastException, which the caller turns
            // into "No values under p2".
            List<String> urls = urlsValues.values().stream().map(String.class::cast).toList();

            entityToFlatMapKeys(urls, "urls", packageTypeConfig);

        } else if (RepoType.P2.equals(repoType)) {
            if ("forceP2Authentication".equals(newValue.getKey())) {
                packageTypeConfig.put("forceP2Authentication", customValueOf(newValue.getValue()));
            }
        }
    }

    private static void buildDockerPackageConfig(Map<String, String> packageTypeConfig, Map.Entry<String, Object> newValue) {
        if ("dockerApiVersion".equals(newValue.getKey())) {
            // Only these three Docker keys are copied, each through customValueOf. Any other key
            // passes through without effect.
            packageTypeConfig.put("dockerApiVersion", customValueOf(newValue.getValue()));
        } else if ("resolveDockerTagsByTimestamp".equals(newValue.getKey())) {
            packageTypeConfig.put("resolveDockerTagsByTimestamp", customValueOf(newValue.getValue()));
        } else if ("cachingLocalForeignLayersEnabled".equals(newValue.getKey())) {
            packageTypeConfig.put("cachingLocalForeignLayersEnabled", customValueOf(newValue.getValue()));
        }
    }

}
