package org.talleto.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoDetailsType;

/**
 * The config of a local repository.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LocalRepoConfig extends LocalConfig {

    private LocalRepositoryRepoTypeConfig repoTypeConfig = new LocalRepositoryRepoTypeConfig();

    /**
     * @return a new local repository config with the given key and package type and default settings
     */
    public static LocalRepoConfig create(String repoKey, RepoType packageType) {
        LocalRepoConfig config = new LocalRepoConfig();
        config.setKey(repoKey);
        config.setPackageType(packageType);
        return config;
    }

    @Override
    public RepoDetailsType getRepoType() {
        return RepoDetailsType.LOCAL;
    }
}
