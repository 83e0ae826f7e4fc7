package org.talleto.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.talleto.repo.RepoDetailsType;

/**
 * The config of a remote repository, a proxy of an upstream repository.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class RemoteRepoConfig extends RealRepoConfig implements ProxyRepoConfig {

    private RemoteRepositoryRepoTypeConfig repoTypeConfig = new RemoteRepositoryRepoTypeConfig();

    @Override
    public RepoDetailsType getRepoType() {
        return RepoDetailsType.REMOTE;
    }

    @Override
    public String getUrl() {
        return repoTypeConfig == null ? null : repoTypeConfig.getUrl();
    }

    @Override
    public String getProxyRef() {
        return repoTypeConfig == null ? null : repoTypeConfig.getProxyRef();
    }

    @Override
    public void setProxyRef(String proxyRef) {
        repoTypeConfig.setProxyRef(proxyRef);
    }

    @Override
    public boolean isProxyDisabled() {
        return repoTypeConfig != null && repoTypeConfig.isDisableProxy();
    }

    /**
     * @return true for a smart remote repository, one that synchronises content with the upstream
     * instance
     */
    public boolean isSmart() {
        return repoTypeConfig != null && repoTypeConfig.getContentSynchronisation() != null
                && repoTypeConfig.getContentSynchronisation().isEnabled();
    }
}
