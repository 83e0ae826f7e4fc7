package org.talleto.model;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The config of a repository that holds content (local, remote, federated, cache).
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public abstract class RealRepoConfig extends RepoConfig {

    @Override
    public abstract RealRepoConfigType getRepoTypeConfig();

    @Override
    public boolean isReal() {
        return true;
    }
}
