package org.talleto.repo.virtual;

import java.util.LinkedHashSet;
import java.util.List;

import org.talleto.descriptor.repo.VirtualResolverFilter;
import org.talleto.model.RealRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoDetailsType;

/**
 * Service which answers request for RepoConfigs of a specific virtual repository config
 */
public interface VirtualRepositoryConfigResolver {
    /**
     * Gets the configs of repos within their scope (virtual repo within his scope) according to the RepoDetailsType.
     * Return them in the order the configuration defines them.
     * @param virtualConfigKey - The key of requested virtual config.
     * @param types - the requested RepoDetailsTypes.
     * @return LinkedHashSet<RepoConfig> of certain RepoTypes.
     */
    LinkedHashSet<RepoConfig> getRepoConfigs(String virtualConfigKey, LinkedHashSet<RepoDetailsType> types);

    /**
     * @param virtualConfigKey - The key of requested virtual config.
     * @param types - the requested RepoDetailsTypes.
     * @param filter - a filter function which filter out or in repositories.
     * @return LinkedHashSet<RepoConfig> of certain RepoTypes.
     */
    LinkedHashSet<RepoConfig> getRepoConfigs(String virtualConfigKey, LinkedHashSet<RepoDetailsType> types,
                                             VirtualResolverFilter filter);


    /**
     * Combines a filter with a depth limit. Depth counts virtual levels, so a depth of 0 yields an
     * empty result; callers wanting no limit pass Integer.MAX_VALUE.
     */
    LinkedHashSet<RepoConfig> getRepoConfigs(String virtualConfigKey, LinkedHashSet<RepoDetailsType> types,
                                             VirtualResolverFilter filter, Integer depth);

    /**
     * @param virtualConfigKey - The key of requested virtual config.
     * @param types - the requested RepoDetailsTypes.
     * @param depth - the maximum virtual depth to go down.
     * @return LinkedHashSet<RepoConfig> of certain RepoTypes.
     */
    LinkedHashSet<RepoConfig> getRepoConfigs(String virtualConfigKey, LinkedHashSet<RepoDetailsType> types, Integer depth);

    /**
     * Real member configs of the virtual key, all local and federated ones first, then remotes.
     * Nested virtual repositories are flattened and never appear themselves.
     */
    List<RealRepoConfig> getOrderedRepos(String virtualRepoKey);
}
