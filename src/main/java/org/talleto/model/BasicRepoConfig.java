package org.talleto.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoDetailsType;

/**
 * The few facts of a repository config that the repo config cache keeps for every key: kind,
 * package type, the time of its last stored change, and its member count.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BasicRepoConfig {
    private String key;
    private RepoDetailsType repoType;
    private RepoType packageType;
    /**
     * Time of the last stored change (epoch millis). A primitive, so the cache compares values, not
     * boxes.
     */
    private long modification;
    /**
     * Number of member repositories of a virtual repository, or of federation members of a
     * federated one; 0 for other kinds.
     */
    private int memberCount;

    public BasicRepoConfig(RepoConfig repoConfig) {
        this.key = repoConfig.getKey();
        this.repoType = repoConfig.getRepoType();
        this.packageType = repoConfig.getPackageType();
        this.modification = repoConfig.getModification();
        this.memberCount = memberCountOf(repoConfig);
    }

    private static int memberCountOf(RepoConfig repoConfig) {
        if (repoConfig instanceof VirtualRepoConfig virtual) {
            VirtualRepositoryRepoTypeConfig typeConfig = virtual.getRepoTypeConfig();
            return typeConfig == null || typeConfig.getRepositoryRefs() == null ? 0 : typeConfig.getRepositoryRefs().size();
        }
        if (repoConfig instanceof FederatedRepoConfig && repoConfig.getBaseConfig() != null
                && repoConfig.getBaseConfig().getFederationConfig() != null
                && repoConfig.getBaseConfig().getFederationConfig().getMembers() != null) {
            return repoConfig.getBaseConfig().getFederationConfig().getMembers().size();
        }
        return 0;
    }
}
