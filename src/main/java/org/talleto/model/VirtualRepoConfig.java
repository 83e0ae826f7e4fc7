package org.talleto.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.talleto.repo.RepoDetailsType;

/**
 * The config of a virtual repository, which resolves through its member repositories.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class VirtualRepoConfig extends RepoConfig {

    private VirtualRepositoryRepoTypeConfig repoTypeConfig = new VirtualRepositoryRepoTypeConfig();

    @Override
    public RepoDetailsType getRepoType() {
        return RepoDetailsType.VIRTUAL;
    }
}
