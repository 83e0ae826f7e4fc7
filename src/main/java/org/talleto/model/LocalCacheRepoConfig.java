package org.talleto.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.talleto.repo.RepoDetailsType;

/**
 * The cache of a remote repository (key "remoteKey-cache"): the local store of what the remote
 * repository fetched. It is derived from the remote config and not stored on its own.
 */
@Getter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LocalCacheRepoConfig extends LocalConfig {

    private static final String CACHE_SUFFIX = "-cache";

    private RemoteRepoConfig remoteRepoConfig;

    public LocalCacheRepoConfig(RemoteRepoConfig remoteRepoConfig) {
        this.remoteRepoConfig = remoteRepoConfig;
        setKey(remoteRepoConfig.getKey() + CACHE_SUFFIX);
        setPackageType(remoteRepoConfig.getPackageType());
        setBaseConfig(remoteRepoConfig.getBaseConfig());
        setPackageTypeConfig(remoteRepoConfig.getPackageTypeConfig());
        setSecurityConfig(remoteRepoConfig.getSecurityConfig());
        setCreation(remoteRepoConfig.getCreation());
        setModification(remoteRepoConfig.getModification());
    }

    /**
     * @return the kind of the remote repository it caches
     */
    @Override
    public RepoDetailsType getRepoType() {
        return RepoDetailsType.REMOTE;
    }

    @Override
    public RemoteRepositoryRepoTypeConfig getRepoTypeConfig() {
        return remoteRepoConfig == null ? null : remoteRepoConfig.getRepoTypeConfig();
    }

    @Override
    public boolean isCache() {
        return true;
    }
}
