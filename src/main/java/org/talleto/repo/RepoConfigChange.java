package org.talleto.repo;

import jakarta.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RepoConfig;

/**
 * One repository configuration change: the repository key, the action, and the configs after
 * ({@code newRepoConfig}) and before ({@code oldRepoConfig}) the change. A create has no old config,
 * a delete no new one.
 */
@Getter
@Setter
@ToString(exclude = {"newRepoConfig", "oldRepoConfig"})
public class RepoConfigChange {

    public enum ConfigAction {
        REPO_CREATE,
        REPO_UPDATE,
        REPO_DELETE
    }

    private String repoKey;
    private ConfigAction configAction;
    @Nullable
    private RepoConfig newRepoConfig;
    @Nullable
    private RepoConfig oldRepoConfig;
    /**
     * Project, sharing, replication and environment facts of the repository, filled in for repo
     * CUD events (null until resolved).
     */
    @Nullable
    private RepoMetadata repoMetadata;

    public RepoConfigChange(String repoKey, ConfigAction configAction, @Nullable RepoConfig newRepoConfig,
            @Nullable RepoConfig oldRepoConfig) {
        this.repoKey = repoKey;
        this.configAction = configAction;
        this.newRepoConfig = newRepoConfig;
        this.oldRepoConfig = oldRepoConfig;
    }

    public static RepoConfigChange createOf(RepoConfig newRepoConfig) {
        return new RepoConfigChange(newRepoConfig.getKey(), ConfigAction.REPO_CREATE, newRepoConfig, null);
    }

    public static RepoConfigChange updateOf(RepoConfig oldRepoConfig, RepoConfig newRepoConfig) {
        return new RepoConfigChange(newRepoConfig.getKey(), ConfigAction.REPO_UPDATE, newRepoConfig, oldRepoConfig);
    }

    public static RepoConfigChange deleteOf(RepoConfig oldRepoConfig) {
        return new RepoConfigChange(oldRepoConfig.getKey(), ConfigAction.REPO_DELETE, null, oldRepoConfig);
    }

    public boolean isCreate() {
        return configAction == ConfigAction.REPO_CREATE;
    }

    public boolean isUpdate() {
        return configAction == ConfigAction.REPO_UPDATE;
    }

    /**
     * @return the repository type of the new config, or of the old one when there is no new config
     */
    @Nullable
    public RepoDetailsType getRepoType() {
        RepoConfig config = newRepoConfig != null ? newRepoConfig : oldRepoConfig;
        return config == null ? null : config.getRepoType();
    }

    /**
     * @return the package type of the new config, or of the old one when there is no new config
     */
    @Nullable
    public RepoType getPackageType() {
        RepoConfig config = newRepoConfig != null ? newRepoConfig : oldRepoConfig;
        return config == null ? null : config.getPackageType();
    }
}
