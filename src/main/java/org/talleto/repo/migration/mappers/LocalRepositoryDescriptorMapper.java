/*
 * Builds a repository config map of seven top-level keys from a local descriptor. Subclasses reuse
 * map as it is and change only getRepoType and buildRepoTypeConfig, which map calls once each.
 */
package org.talleto.repo.migration.mappers;

import java.util.HashMap;
import java.util.Map;

import org.talleto.descriptor.property.PropertySet;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.repo.RepoDetailsType;

/**
 * Flattens a local repository descriptor into the nested field map that is serialized to JSON and
 * stored as its database config.
 */
public class LocalRepositoryDescriptorMapper<D extends LocalRepoDescriptor> implements RepoConfigMapper<D> {

    @Override
    public Map<String, Object> map(D descriptor) {
        Map<String, Object> repositoryConfig = new HashMap<>();
        repositoryConfig.put("key", descriptor.getKey());
        repositoryConfig.put("packageType", descriptor.getType().getType());
        // Read through getRepoType, so a subclass that overrides it, such as the federated or
        // release bundle mapper, gets its own kind here without touching map.
        repositoryConfig.put("type", getRepoType().getConfigName());
        repositoryConfig.put("baseConfig", RepoConfigMigrationMapperUtils.buildBaseConfig(descriptor));
        repositoryConfig.put("packageTypeConfig", RepoConfigMigrationMapperUtils.buildLocalPackageTypeConfig(descriptor));
        repositoryConfig.put("repoTypeConfig", buildRepoTypeConfig(descriptor));
        repositoryConfig.put("securityConfig", RepoConfigMigrationMapperUtils.buildSecurityConfig(descriptor));
        return repositoryConfig;
    }

    @Override
    public RepoDetailsType getRepoType() {
        return RepoDetailsType.LOCAL;
    }

    protected Map<String, Object> buildRepoTypeConfig(D descriptor) {
        // A mutable HashMap, so overriding methods can add keys to the result of super, as the
        // federated mapper does.
        Map<String, Object> localConfig = new HashMap<>();
        localConfig.put("handleReleases", descriptor.isHandleReleases());
        localConfig.put("handleSnapshots", descriptor.isHandleSnapshots());
        localConfig.put("maxUniqueSnapshots", descriptor.getMaxUniqueSnapshots());
        localConfig.put("blackedOut", descriptor.isBlackedOut());
        localConfig.put("priorityResolution", descriptor.isPriorityResolution());
        // Only the property set names are stored, as a list.
        localConfig.put("propertySetRefs", descriptor.getPropertySets().stream().map(PropertySet::getName).toList());
        // Optional sections: when the descriptor has no such config the key is left out rather
        // than set to null, and when present only its enabled flag is kept.
        if (descriptor.getCdnRedirectRepoConfig() != null) {
            localConfig.put("cdnRedirectRepoConfig", Map.of("enabled", descriptor.getCdnRedirectRepoConfig().isEnabled()));
        }
        if (descriptor.getDownloadRedirectConfig() != null) {
            localConfig.put("downloadRedirectConfig", Map.of("enabled", descriptor.getDownloadRedirectConfig().isEnabled()));
        }
        return localConfig;
    }
}
