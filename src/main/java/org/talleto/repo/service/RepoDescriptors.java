/*
 * Turns a repository config into the descriptor type for its kind (cache, remote, federated,
 * virtual, otherwise local) and then fills in the fields every kind shares. The package-private
 * entry point takes the central config service and a key-to-config lookup, and starts the
 * recursive builder with an empty visited set. Cache configs recurse into their remote config, and
 * virtual configs recurse into each member the lookup resolves, so one call can build a whole tree
 * of descriptors. Layouts and primary key pairs are resolved by reference from the central
 * descriptor, and only when one is available.
 */
package org.talleto.repo.service;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import jakarta.annotation.Nullable;

import org.talleto.api.config.CentralConfigService;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.FederatedRepoDescriptor;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.descriptor.repo.RepoBaseDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.model.BaseConfig;
import org.talleto.model.FederatedRepoConfig;
import org.talleto.model.LocalCacheRepoConfig;
import org.talleto.model.RealRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;

/**
 * Builds the descriptors of live repositories from their configs: key, package type, texts, patterns, and
 * the layout and key pair that the config names in the central configuration.
 */
final class RepoDescriptors {

    /**
     * Only static builders live here; the private constructor keeps out instances.
     */
    private RepoDescriptors() {
    }

    /**
     * @param configs the config of a member key of a virtual repository, null for an unknown key
     */
    static RepoBaseDescriptor of(RepoConfig config, @Nullable CentralConfigService centralConfig,
            Function<String, RepoConfig> configs) {
        // Without a central config service the descriptors get no repo layout and no primary key
        // pair, but everything else is still filled in.
        return of(config, centralConfig == null ? null : centralConfig.getDescriptor(), configs, new HashSet<>());
    }

    private static RepoBaseDescriptor of(RepoConfig config, @Nullable CentralConfigDescriptor central,
            Function<String, RepoConfig> configs, Set<String> visited) {
        RepoBaseDescriptor descriptor;
        // The first matching instanceof branch decides the descriptor type, so the order of the
        // branches matters for any config that matches more than one.
        if (config instanceof LocalCacheRepoConfig cache) {
            LocalCacheRepoDescriptor cacheDescriptor = new LocalCacheRepoDescriptor();
            // The remote config goes through the RemoteRepoConfig branch and comes back as an
            // HttpRepoDescriptor, which is what this cast relies on.
            cacheDescriptor.setRemoteRepo((HttpRepoDescriptor) of(cache.getRemoteRepoConfig(), central, configs, visited));
            descriptor = cacheDescriptor;
        } else if (config instanceof RemoteRepoConfig remote) {
            HttpRepoDescriptor http = new HttpRepoDescriptor();
            http.setUrl(remote.getUrl());
            descriptor = http;
        } else if (config instanceof FederatedRepoConfig federated) {
            FederatedRepoDescriptor federatedDescriptor = new FederatedRepoDescriptor();
            BaseConfig base = federated.getBaseConfig();
            // Members from the base federation config win. The type-specific member list is used
            // only when the base config, its federation config or its member list is missing. If
            // neither is present, the descriptor keeps its default.
            if (base != null && base.getFederationConfig() != null && base.getFederationConfig().getMembers() != null) {
                federatedDescriptor.setFederatedMembers(base.getFederationConfig().getMembers());
            } else if (federated.getRepoTypeConfig() != null) {
                federatedDescriptor.setFederatedMembers(federated.getRepoTypeConfig().getFederatedMembers());
            }
            descriptor = federatedDescriptor;
        } else if (config instanceof VirtualRepoConfig virtual) {
            VirtualRepoDescriptor virtualDescriptor = new VirtualRepoDescriptor();
            // The key stays in visited only while this repository's members are built. A member
            // that leads back to it, directly or through nested virtuals, is therefore skipped
            // instead of recursing forever. For example, if V1 lists V2 and V2 lists V1, then V1
            // inside V2 is dropped.
            visited.add(config.getKey());
            if (virtual.getRepoTypeConfig() != null && virtual.getRepoTypeConfig().getRepositoryRefs() != null) {
                for (String member : virtual.getRepoTypeConfig().getRepositoryRefs()) {
                    // Members already on the current path and keys the lookup cannot resolve are
                    // both left out silently, with no error.
                    RepoConfig memberConfig = visited.contains(member) ? null : configs.apply(member);
                    if (memberConfig != null) {
                        virtualDescriptor.getRepositories().add(of(memberConfig, central, configs, visited));
                    }
                }
            }
            // Removing the key again lets a sibling branch include the same virtual repository;
            // only cycles along one path are cut.
            visited.remove(config.getKey());
            descriptor = virtualDescriptor;
        } else {
            descriptor = new LocalRepoDescriptor();
        }
        descriptor.setKey(config.getKey());
        // A config without a package type is described as Generic.
        descriptor.setType(config.getPackageType() != null ? config.getPackageType() : RepoType.Generic);
        BaseConfig base = config.getBaseConfig();
        if (base != null) {
            descriptor.setDescription(base.getDescription());
            descriptor.setNotes(base.getNotes());
            descriptor.setIncludesPattern(base.getIncludesPattern());
            descriptor.setExcludesPattern(base.getExcludesPattern());
            // The layout is looked up only when both a central descriptor and a layout reference
            // are present.
            if (central != null && base.getRepoLayoutRef() != null) {
                descriptor.setRepoLayout(central.getRepoLayout(base.getRepoLayoutRef()));
            }
        }
        if (central != null && config.getSecurityConfig() != null && config.getSecurityConfig().getPrimaryKeyPairRef() != null) {
            descriptor.setPrimaryKeyPairDescriptor(central.getKeyPair(config.getSecurityConfig().getPrimaryKeyPairRef()));
        }
        // Blackout is copied only when the descriptor is a RealRepoDescriptor, the config is a
        // RealRepoConfig and it has type-specific settings; every other combination keeps the
        // descriptor's default.
        if (descriptor instanceof RealRepoDescriptor real && config instanceof RealRepoConfig realConfig
                && realConfig.getRepoTypeConfig() != null) {
            real.setBlackedOut(realConfig.getRepoTypeConfig().isBlackedOut());
        }
        return descriptor;
    }
}
