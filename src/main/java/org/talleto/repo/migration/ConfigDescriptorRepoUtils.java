/*
 * Counts, converts and clears the repository descriptors held in a central config descriptor, and
 * decides from a config version whether descriptors still need upgrading. The two repo migration
 * processors call these helpers in a fixed order: count first to decide whether to run, map
 * descriptors to repo configs, and only after the new configs are stored and verified, empty the
 * descriptor maps. Counting and clearing both cover the same five repository kinds: local,
 * virtual, remote, federated and release bundles.
 */
package org.talleto.repo.migration;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.FederatedRepoDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.descriptor.repo.releasebundle.ReleaseBundlesRepoDescriptor;
import org.talleto.model.RepoConfig;
import org.talleto.repo.converter.RepositoriesConfigSubConverter;
import org.talleto.repo.migration.mappers.RepoConfigMapperHolder;
import org.talleto.storage.db.repo.entity.DbRepositoryConfig;
import org.talleto.storage.db.repo.service.mapper.RepositoryConfigMapper;
import org.talleto.version.ArtifactoryConfigVersion;

@Slf4j
public class ConfigDescriptorRepoUtils {

    /**
     * Versions strictly earlier than this one are treated as still needing the descriptor upgrade
     * by isRepoUpgradeShouldBeUpdated.
     */
    private static final ArtifactoryConfigVersion LAST_REPO_DESCRIPTOR_SUPPORT_CONFIG_VERSION = ArtifactoryConfigVersion.v321;

    /**
     * Sums the entries of the five repository maps, so a null map adds 0 rather than throwing. For
     * example, 3 local, 1 virtual, 2 remote and no federated or release bundle repos gives 6.
     * Callers use this total both to skip work when it is 0 and as the minimum count the migrated
     * store must reach.
     */
    public static int getRepoDescriptorTotalCount(CentralConfigDescriptor centralConfigDescriptor) {
        int localReposCount = getSize(centralConfigDescriptor.getLocalRepositoriesMap());
        int virtualReposCount = getSize(centralConfigDescriptor.getVirtualRepositoriesMap());
        int remoteReposCount = getSize(centralConfigDescriptor.getRemoteRepositoriesMap());
        int federatedReposCount = getSize(centralConfigDescriptor.getFederatedRepositoriesMap());
        int releaseBundlesReposCount = getSize(centralConfigDescriptor.getReleaseBundlesRepositoriesMap());

        int totalReposCount = localReposCount + virtualReposCount + remoteReposCount + federatedReposCount + releaseBundlesReposCount;

        log.debug("Local repositories count: {}. Virtual repositories count: {}. Remote repositories count: {}. Federated repositories count: {}. Release bundles repositories count: {}. Total repositories count: {}",
                localReposCount, virtualReposCount, remoteReposCount, federatedReposCount, releaseBundlesReposCount, totalReposCount);

        return totalReposCount;
    }

    /**
     * Replaces each of the five maps with a new empty HashMap instead of clearing it, so the
     * previous map objects keep their entries. After this call getRepoDescriptorTotalCount returns
     * 0.
     */
    public static void cleanupConfigDescriptorRepositories(MutableCentralConfigDescriptor centralConfigDescriptor) {
        centralConfigDescriptor.setLocalRepositoriesMap(new HashMap<>());
        centralConfigDescriptor.setFederatedRepositoriesMap(new HashMap<>());
        centralConfigDescriptor.setRemoteRepositoriesMap(new HashMap<>());
        centralConfigDescriptor.setVirtualRepositoriesMap(new HashMap<>());
        centralConfigDescriptor.setReleaseBundlesRepositoriesMap(new HashMap<>());
    }

    @VisibleForTesting
    static int getSize(Map<String, ?> map) {
        // MapUtils.isEmpty is true for both null and empty maps, so both count as 0.
        return MapUtils.isEmpty(map) ? 0 : map.size();
    }

    /**
     * Runs the mapper holder once per repository kind and concatenates the results in the order
     * local, remote, virtual, federated, release bundles. Each mapped database entity is then
     * converted to a RepoConfig, and a null conversion result is dropped.
     */
    public static List<RepoConfig> mapRepoDescriptorsToRepoConfigs(CentralConfigDescriptor centralConfig,
                                                                   Set<RepositoriesConfigSubConverter> subConverters,
                                                                   RepositoryConfigMapper repositoryConfigMapper) {
        RepoConfigMapperHolder mappersHolder = new RepoConfigMapperHolder(subConverters);
        List<DbRepositoryConfig> localRepos = mappersHolder.map(LocalRepoDescriptor.class, centralConfig.getLocalRepositoriesMap());
        log.info("{} local repositories were mapped", localRepos.size());
        List<DbRepositoryConfig> remoteRepos = mappersHolder.map(RemoteRepoDescriptor.class, centralConfig.getRemoteRepositoriesMap());
        log.info("{} remote repositories were mapped", remoteRepos.size());
        List<DbRepositoryConfig> virtualRepos = mappersHolder.map(VirtualRepoDescriptor.class, centralConfig.getVirtualRepositoriesMap());
        log.info("{} virtual repositories were mapped", virtualRepos.size());
        List<DbRepositoryConfig> fedRepos = mappersHolder.map(FederatedRepoDescriptor.class, centralConfig.getFederatedRepositoriesMap());
        log.info("{} federated repositories were mapped", fedRepos.size());
        List<DbRepositoryConfig> releaseBundlesRepos = mappersHolder.map(ReleaseBundlesRepoDescriptor.class, centralConfig.getReleaseBundlesRepositoriesMap());
        log.debug("{} release bundles repositories were mapped", releaseBundlesRepos.size());


        // Collected into one list so that a single stream can apply the conversion and the null
        // filter across all kinds.
        List<DbRepositoryConfig> repositoryConfigs = new ArrayList<>();
        repositoryConfigs.addAll(localRepos);
        repositoryConfigs.addAll(remoteRepos);
        repositoryConfigs.addAll(virtualRepos);
        repositoryConfigs.addAll(fedRepos);
        repositoryConfigs.addAll(releaseBundlesRepos);

        // Filtering out nulls means the returned list can be shorter than the descriptor total.
        // Callers compare store counts afterwards to catch that loss.
        return repositoryConfigs.stream()
                .map(repo -> repositoryConfigMapper.dbInfoBlobToRepositoryConfig(repo))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }


    /**
     * A null version is treated as needing the upgrade. Otherwise the result is true only when the
     * version comes before that of v321, and v321 itself gives false.
     */
    public static boolean isRepoUpgradeShouldBeUpdated(ArtifactoryConfigVersion configVersion) {
        if (configVersion == null) {
            return true;
        }
        return configVersion.getVersion().before(LAST_REPO_DESCRIPTOR_SUPPORT_CONFIG_VERSION.getVersion());
    }

}
