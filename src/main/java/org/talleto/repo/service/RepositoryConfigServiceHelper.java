package org.talleto.repo.service;

import jakarta.annotation.Nonnull;

import lombok.experimental.UtilityClass;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.repo.system.SystemRepos;
import org.talleto.util.bundles.BundleConfigurationUtil;

@UtilityClass
public class RepositoryConfigServiceHelper {
    /**
     * Default generic local repo that handles both releases and snapshots.
     */
    public static LocalRepoConfig generateExampleRepoLocalConfig() {
        LocalRepoConfig exampleLocalRepoConfig = LocalRepoConfig.create("example-repo-local", RepoType.Generic);
        exampleLocalRepoConfig.getBaseConfig().setDescription("Example artifactory repository");
        exampleLocalRepoConfig.getBaseConfig().setRepoLayoutRef("simple-default");
        exampleLocalRepoConfig.getRepoTypeConfig().setHandleReleases(true);
        exampleLocalRepoConfig.getRepoTypeConfig().setHandleSnapshots(true);
        return exampleLocalRepoConfig;
    }

    /**
     * Return if the given repo type is an Info repo
     */
    public static boolean isInfoRepo(RepoType type) {
        return RepoType.BuildInfo.equals(type) || RepoType.PipeInfo.equals(type);
    }

    /**
     * System repos that are not listed to users; any single match is enough.
     */
    public static boolean isHiddenRepo(@Nonnull String repoName) {
        return SystemRepos.isObservabilityRepo(repoName)
                || SystemRepos.isInTransitRepo(repoName)
                || SystemRepos.isFullSyncRepo(repoName)
                || SystemRepos.isGridInfoRepo(repoName)
                || BundleConfigurationUtil.isReleaseBundlesV2DistributionRepoKey(repoName);
    }

    /**
     * Return if the given repo is hidden.
     * In some cases we need to display shipping and billing logs repos so the given flag can decide whether to include:
     *  1. includeShippingOrBillingLogsRepos - will consider the shipping and billing logs repos as not hidden repos
     *  2. skip - will consider the shipping and billing logs repos as hidden repos
     */
    public static boolean isHiddenRepo(@Nonnull String repoName, boolean includeShippingOrBillingLogsRepos) {
        // The flag only unhides shipping and billing logs repos; every other name falls back to
        // the plain check.
        if (includeShippingOrBillingLogsRepos && SystemRepos.isShippingOrBillingLogsRepo(repoName)) {
            return false;
        }
        return isHiddenRepo(repoName);
    }

    /**
     * Narrower than isInfoRepo: pipe-info repos return false here.
     */
    public static boolean isBuildInfoRepo(RepoType type) {
        return RepoType.BuildInfo.equals(type);
    }
}
