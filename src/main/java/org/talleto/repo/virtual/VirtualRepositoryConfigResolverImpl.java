/*
 * Flattens a virtual repository into the ordered configs of its members by walking nested virtual
 * repositories depth-first. Every public overload delegates to the four-argument getRepoConfigs.
 * That method defaults the filter to EmptyVirtualResolverFilter and the depth to
 * Integer.MAX_VALUE. Each call creates a fresh VirtualConfigResolverHelper, so calls share no
 * state. The helper fills three insertion-ordered sets, one each for local and federated, remote
 * and virtual configs. These sets are then concatenated in the order the caller lists the
 * requested types. An unknown virtual key yields an empty set.
 */
package org.talleto.repo.virtual;

import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.config.VirtualRepoConfigResolverService;
import org.talleto.descriptor.repo.EmptyVirtualResolverFilter;
import org.talleto.descriptor.repo.VirtualResolverFilter;
import org.talleto.model.LocalConfig;
import org.talleto.model.RealRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.RepoDetailsType;
import org.talleto.util.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class VirtualRepositoryConfigResolverImpl implements VirtualRepositoryConfigResolver {
    private final VirtualRepoConfigResolverService virtualRepoConfigResolverService;

    @Autowired
    public VirtualRepositoryConfigResolverImpl(VirtualRepoConfigResolverService virtualRepoConfigResolverService) {
        this.virtualRepoConfigResolverService = virtualRepoConfigResolverService;
    }

    @Override
    public LinkedHashSet<RepoConfig> getRepoConfigs(String key, LinkedHashSet<RepoDetailsType> repoDetailsTypes) {
        return getRepoConfigs(key, repoDetailsTypes, new EmptyVirtualResolverFilter(), Integer.MAX_VALUE);
    }

    @Override
    public LinkedHashSet<RepoConfig> getRepoConfigs(String key, LinkedHashSet<RepoDetailsType> repoDetailsTypes,
                                                    VirtualResolverFilter virtualResolverFilter) {
        return getRepoConfigs(key, repoDetailsTypes, virtualResolverFilter, Integer.MAX_VALUE);
    }

    @Override
    public LinkedHashSet<RepoConfig> getRepoConfigs(String key, LinkedHashSet<RepoDetailsType> repoDetailsTypes,
                                                    Integer depth) {
        return getRepoConfigs(key, repoDetailsTypes, new EmptyVirtualResolverFilter(), depth);
    }

    @Override
    public LinkedHashSet<RepoConfig> getRepoConfigs(String key, LinkedHashSet<RepoDetailsType> repoDetailsTypes,
                                                    VirtualResolverFilter virtualResolverFilter, Integer depth) {
        VirtualRepoConfig virtualRepoConfig = virtualRepoConfigResolverService.getVirtualRepoConfigByKey(key);

        LinkedHashSet<RepoConfig> repoConfigs = Sets.newLinkedHashSet();
        // repo is defined
        if (virtualRepoConfig != null) {
            // A new helper with empty sets per call keeps results from one request out of another.
            VirtualConfigResolverHelper virtualConfigResolverHelper = new VirtualConfigResolverHelper(Sets.newLinkedHashSet(), Sets.newLinkedHashSet(),
                    Sets.newLinkedHashSet(), virtualResolverFilter, virtualRepoConfigResolverService.getAllRepoConfigKeys());
            virtualConfigResolverHelper.resolve(virtualRepoConfig, Sets.newLinkedHashSet(), depth);
            // The output order follows the requested types. Requesting (REMOTE, LOCAL) puts every
            // remote before every local. LOCAL and FEDERATED share one set, so whichever comes
            // second adds nothing new.
            for (RepoDetailsType repoDetailsType : repoDetailsTypes) {
                switch (repoDetailsType) {
                    case FEDERATED:
                    case LOCAL:
                        repoConfigs.addAll(virtualConfigResolverHelper.getLocalAndFederatedRepoConfigs());
                        break;
                    case REMOTE:
                        repoConfigs.addAll(virtualConfigResolverHelper.getRemoteRepoConfigs());
                        break;
                    case VIRTUAL:
                        repoConfigs.addAll(virtualConfigResolverHelper.getVirtualRepoConfigs());
                        break;
                }
            }
        }
        return repoConfigs;
    }

    @Override
    public List<RealRepoConfig> getOrderedRepos(String virtualRepoKey) {
        // Requests local, federated and remote only, so virtual configs never reach the cast.
        return getRepoConfigs(virtualRepoKey, CollectionUtils.newLinkedHashSet(RepoDetailsType.LOCAL, RepoDetailsType.FEDERATED, RepoDetailsType.REMOTE))
                .stream()
                .map(RealRepoConfig.class::cast)
                .collect(Collectors.toList());
    }

    @Getter
    @RequiredArgsConstructor
    class VirtualConfigResolverHelper {
        private final LinkedHashSet<LocalConfig> localAndFederatedRepoConfigs;
        private final LinkedHashSet<RemoteRepoConfig> remoteRepoConfigs;
        private final LinkedHashSet<VirtualRepoConfig> virtualRepoConfigs;
        private final VirtualResolverFilter filter;
        private final Set<String> allRepoKeys;

        /**
         * visitedKeys is shared across the whole recursion, so a virtual repository reachable
         * through several paths, or through a cycle such as A containing B containing A, is
         * expanded once.
         */
        private void resolve(VirtualRepoConfig virtualRepoConfig, LinkedHashSet<String> visitedKeys, int depth) {
            String key = virtualRepoConfig.getKey();
            // already visited
            if (visitedKeys.contains(key)) {
                log.debug("Virtual config {} already visited.", key);
                return;
            }
            // Depth counts virtual levels. With depth 1 the top repository's members are
            // collected, but a nested virtual is only recorded, because its resolve call gets 0
            // and returns here. A negative depth never reaches 0 and acts as unbounded.
            if (depth == 0) {
                return;
            }
            // The key is marked visited before filtering, so a rejected virtual repository is not
            // re-tested when reached again.
            visitedKeys.add(key);
            //filters virtual repos
            if (!filter.accepts(virtualRepoConfig)) {
                return;
            }
            // get the member repo configs in the configured order
            LinkedHashSet<RepoConfig> repoConfigs = virtualRepoConfigResolverService.getRepoConfigsByKeysInSpecificOrder
                    (virtualRepoConfig, allRepoKeys);
            // Sets drop repeats, so a repository that is a member of several nested virtuals keeps
            // only its first position.
            for (RepoConfig repoConfig : repoConfigs) {
                if (repoConfig instanceof LocalConfig) {
                    LocalConfig localRepoConfig = (LocalConfig) repoConfig;
                    localAndFederatedRepoConfigs.add(localRepoConfig);
                } else if (repoConfig instanceof RemoteRepoConfig) {
                    RemoteRepoConfig remoteRepoConfig = (RemoteRepoConfig) repoConfig;
                    remoteRepoConfigs.add(remoteRepoConfig);
                } else if (repoConfig instanceof VirtualRepoConfig) {
                    VirtualRepoConfig virtualRepo = (VirtualRepoConfig) repoConfig;
                    //filters virtual repos
                    if (filter.accepts(virtualRepo)) {
                        virtualRepoConfigs.add(virtualRepo);
                        resolve(virtualRepo, visitedKeys, depth - 1);
                    }
                } else {
                    log.warn("Unexpected repository of type '{}'.", repoConfig.getClass());
                }
            }
        }
    }
}
