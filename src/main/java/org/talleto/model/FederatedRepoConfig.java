package org.talleto.model;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.federated.FederatedMember;

/**
 * The config of a federated repository: a local repository mirrored with the other members of its
 * federation. The members live in {@code baseConfig.federationConfig}; older configs kept them in
 * the repo type config.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class FederatedRepoConfig extends LocalConfig implements ProxyRepoConfig {

    private FederatedRepositoryRepoTypeConfig repoTypeConfig = new FederatedRepositoryRepoTypeConfig();

    @Override
    public RepoDetailsType getRepoType() {
        return RepoDetailsType.FEDERATED;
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
     * Sets the member list in the federation config (creating it when missing).
     */
    public void setFederatedMembers(List<FederatedMember> members) {
        federationConfig().setMembers(members == null ? new ArrayList<>() : members);
    }

    /**
     * Sets the time the member list last changed in the federation config (creating it when missing).
     */
    public void setModificationDate(Long modificationDate) {
        federationConfig().setModificationDate(modificationDate);
    }

    private FederationConfig federationConfig() {
        if (getBaseConfig() == null) {
            setBaseConfig(new BaseConfig());
        }
        if (getBaseConfig().getFederationConfig() == null) {
            getBaseConfig().setFederationConfig(new FederationConfig());
        }
        return getBaseConfig().getFederationConfig();
    }
}
