/*
 * Turns the member configuration of one virtual repository into live repository objects for lookup
 * and download. Each method asks VirtualRepositoryConfigResolver for the ordered, de-duplicated
 * member configs of the requested kinds, including members of nested virtual repositories. It then
 * looks up each config key in InternalRepositoryService. Keys with no live repository are dropped
 * silently. assembleSearchRepositoriesList also applies a request filter and sorts members into
 * priority-resolution and ordinary groups. All collaborators are fetched once, when the object is
 * built, and are then reused by every call.
 */
package org.talleto.repo.virtual;

import com.google.common.collect.Lists;

import java.util.LinkedHashSet;
import java.util.List;

import org.talleto.addon.AddonsManager;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.entitlement.EntitlementType;
import org.talleto.model.LocalConfig;
import org.talleto.model.RealRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.RepoRequests;
import org.talleto.util.CollectionUtils;

public class VirtualRepositoriesResolver {
    private final VirtualRepositoryConfigResolver virtualRepositoryConfigResolver;
    private final InternalRepositoryService repositoryService;
    private final VirtualRepo virtualRepo;
    private final AddonsManager addonsManager;
    private final CentralConfigService centralConfigService;
    private final PathTranslator pathTranslator;

    /**
     * Beans are pulled from ContextHelper.get(), so the resolver can only be built where an
     * application context is available; it is then bound to this one virtual repository.
     */
    VirtualRepositoriesResolver(VirtualRepo virtualRepo) {
        this.virtualRepo = virtualRepo;
        ArtifactoryContext artifactoryContext = ContextHelper.get();
        this.repositoryService = artifactoryContext.beanForType(InternalRepositoryService.class);
        this.centralConfigService = artifactoryContext.beanForType(CentralConfigService.class);
        this.addonsManager = artifactoryContext.beanForType(AddonsManager.class);
        this.virtualRepositoryConfigResolver = artifactoryContext.beanForType(VirtualRepositoryConfigResolver.class);
        this.pathTranslator = artifactoryContext.beanForType(PathTranslator.class);
    }

    public List<LocalRepo<?, ?>> getResolvedLocalAndFederatedRepos() {
        List<LocalRepo<?, ?>> repositories = Lists.newArrayList();
        // LOCAL and FEDERATED resolve to the same set in the config resolver, so asking for both
        // still yields each config once, in configured order.
        LinkedHashSet<RepoConfig> configs = virtualRepositoryConfigResolver.getRepoConfigs(virtualRepo.getKey(),
                CollectionUtils.newLinkedHashSet(RepoDetailsType.LOCAL, RepoDetailsType.FEDERATED));
        for (RepoConfig repoConfig : configs) {
            String key = repoConfig.getKey();
            LocalRepo<?, ?> localRepo = repositoryService.localOrFederatedRepositoryByKey(key);
            // A config whose key has no live local or federated repository is skipped rather than
            // failing the whole list.
            if (localRepo != null) {
                repositories.add(localRepo);
            }
        }

        return repositories;
    }

    /**
     * Resolves the remote members and returns their local caches instead of the remotes
     * themselves; a remote with no live repository or no cache adds nothing.
     */
    public List<LocalCacheRepo> getResolvedLocalCacheRepos() {
        List<LocalCacheRepo> repositories = Lists.newArrayList();
        LinkedHashSet<RepoConfig> configs = virtualRepositoryConfigResolver.getRepoConfigs(virtualRepo.getKey(),
                CollectionUtils.newLinkedHashSet(RepoDetailsType.REMOTE));
        for (RepoConfig repoConfig : configs) {
            String key = repoConfig.getKey();
            RemoteRepo<?, ?> remoteRepo = repositoryService.remoteRepositoryByKey(key);
            if (remoteRepo != null) {
                LocalCacheRepo localCacheRepo = remoteRepo.getLocalCacheRepo();
                if (localCacheRepo != null ) {
                    repositories.add(localCacheRepo);
                }
            }
        }

        return repositories;
    }

    public List<RemoteRepo<?, ?>> getResolvedRemoteRepos() {
        List<RemoteRepo<?, ?>> repositories = Lists.newArrayList();
        RepoRequests.logToContext("Appending collective remote repositories");
        LinkedHashSet<RepoConfig> configs = virtualRepositoryConfigResolver.getRepoConfigs(virtualRepo.getKey(),
                CollectionUtils.newLinkedHashSet(RepoDetailsType.REMOTE));
        for (RepoConfig repoConfig : configs) {
            String key = repoConfig.getKey();
            RemoteRepo<?, ?> remoteRepo = repositoryService.remoteRepositoryByKey(key);
            if (remoteRepo != null) {
                repositories.add(remoteRepo);
            }
        }

        return repositories;
    }

    /**
     * Return a list of remote and local repositories for downloading and resolution purposes.
     * Repositories with priority resolution come first; within each group local and cache repositories
     * come before remote repositories.
     */
    public List<RealRepo<?, ?>> assembleSearchRepositoriesList(RepoPath repoPath, boolean fromAnotherArtifactory) {
        // Now we have to check if the path is not excluded for the request
        RepoRequests.logToContext("Preparing list of aggregated repositories to search in");

        // The filter is built for this specific path, so the config resolver can drop members, or
        // whole nested virtual repositories, that do not apply to it.
        VirtualResolverRequestFilter filter = new VirtualResolverRequestFilter(virtualRepo, repoPath, repositoryService,
                pathTranslator, centralConfigService);
        // Integer.MAX_VALUE leaves nested virtual repositories unbounded in depth; only visited
        // keys and the filter stop the walk.
        LinkedHashSet<RepoConfig> repoConfigs = virtualRepositoryConfigResolver.getRepoConfigs(virtualRepo.getKey(),
                CollectionUtils.newLinkedHashSet(RepoDetailsType.LOCAL, RepoDetailsType.FEDERATED, RepoDetailsType.REMOTE),
                filter,
                Integer.MAX_VALUE);

        // Four buckets keep configured order inside each group while still letting
        // priority-resolution repositories win. For example, the configs [L1, R1(priority),
        // L2(priority)] give prioritisedLocalOrCache [R1's cache, L2], prioritisedRemote [R1] and
        // nonPrioritisedLocalOrCache [L1].
        List<RealRepo<?, ?>> prioritisedLocalOrCache = Lists.newArrayList();
        List<RealRepo<?, ?>> prioritisedRemote = Lists.newArrayList();

        List<RealRepo<?, ?>> nonPrioritisedLocalOrCache = Lists.newArrayList();
        List<RealRepo<?, ?>> nonPrioritisedRemote = Lists.newArrayList();

        for (RepoConfig repoConfig : repoConfigs) {
            // Only real repositories are searched, so any config that is not a RealRepoConfig is
            // ignored here.
            if (repoConfig instanceof RealRepoConfig) {
                RealRepoConfig realRepoConfig = (RealRepoConfig) repoConfig;
                boolean priority = realRepoConfig.getRepoTypeConfig().isPriorityResolution();
                List<RealRepo<?, ?>> localOrCacheList = priority ? prioritisedLocalOrCache : nonPrioritisedLocalOrCache;
                List<RealRepo<?, ?>> remoteList = priority ? prioritisedRemote : nonPrioritisedRemote;
                // A real config that is neither a LocalConfig nor a RemoteRepoConfig falls through
                // both branches and is not searched.
                if (repoConfig instanceof LocalConfig) {
                    RepoRequests.logToContext("Appending collective local repositories");
                    addLocalRepo(localOrCacheList, repositoryService.localOrFederatedRepositoryByKey(repoConfig.getKey()));
                } else if (repoConfig instanceof RemoteRepoConfig) {
                    RemoteRepoConfig remoteRepoConfig = (RemoteRepoConfig) repoConfig;
                    RepoRequests.logToContext("Appending collective local cache repositories");
                    // A remote member contributes two entries: its cache goes to the
                    // local-or-cache bucket and the remote itself goes to the remote bucket. This
                    // places the cache ahead of every remote in the same priority group.
                    addLocalCacheRepo(localOrCacheList, repositoryService.localFederatedOrCachedRepositoryByKey(repoConfig.getKey()));
                    addRemoteRepo(fromAnotherArtifactory, remoteList, remoteRepoConfig.getKey());
                }
            }
        }

        // The concatenation order is the search order. In the example above the result is [R1's
        // cache, L2, R1, L1]: all prioritised repositories come first, and within each group local
        // and cache repositories come before remotes.
        List<RealRepo<?, ?>> result = Lists.newArrayList();
        result.addAll(prioritisedLocalOrCache);
        result.addAll(prioritisedRemote);
        result.addAll(nonPrioritisedLocalOrCache);
        result.addAll(nonPrioritisedRemote);
        return result;
    }

    private void addRemoteRepo(boolean fromAnotherArtifactory, List<RealRepo<?, ?>> repositories, String remoteRepoKey) {
        // A remote is left out only when the request came from another Artifactory instance and
        // this virtual repository forbids such requests from reaching remotes. In every other case
        // the remote is looked up and added if it exists.
        if (fromAnotherArtifactory && !virtualRepo.isArtifactoryRequestsCanRetrieveRemoteArtifacts()) {
            RepoRequests.logToContext("Collective remote repositories aren't appended - Download request was received from another Artifactory instance " +
                    "but is forbidden to search in remote repositories.");
        } else {
            RepoRequests.logToContext("Appending collective remote repositories");
            RemoteRepo<?, ?> remoteRepo = repositoryService.remoteRepositoryByKey(remoteRepoKey);
            if (remoteRepo != null) {
                repositories.add(remoteRepo);
            }
        }
    }

    private void addLocalRepo(List<RealRepo<?, ?>> repositories, LocalRepo<?, ?> localRepo) {
        if (localRepo != null) {
            repositories.add(localRepo);
        }
    }

    private void addLocalCacheRepo(List<RealRepo<?, ?>> repositories, LocalRepo<?, ?> localRepo) {
        // The cache is added only when the EDGE_MIXED entitlement is absent; with it, remote
        // members contribute only themselves.
        if(!addonsManager.isEntitled(EntitlementType.EDGE_MIXED)) {
            addLocalRepo(repositories, localRepo);
        }
    }
}
