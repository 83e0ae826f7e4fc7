package org.talleto.model;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoDetailsType;

/**
 * The config of a release bundle repository: a local repository that holds release bundles.
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ReleaseBundleRepoConfig extends LocalRepoConfig {

    /**
     * @return a new release bundle repository config with the given key and default settings
     */
    public static ReleaseBundleRepoConfig create(String repoKey) {
        ReleaseBundleRepoConfig config = new ReleaseBundleRepoConfig();
        config.setKey(repoKey);
        config.setPackageType(RepoType.ReleaseBundles);
        return config;
    }

    @Override
    public RepoDetailsType getRepoType() {
        return RepoDetailsType.RELEASE_BUNDLE;
    }
}
