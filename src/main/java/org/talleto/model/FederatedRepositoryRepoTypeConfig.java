package org.talleto.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.talleto.repo.federated.FederatedMember;

/**
 * Settings of a federated repository: those of a local repository, the proxy used towards the
 * other members, and the legacy location of the member list (now kept in
 * {@link BaseConfig#getFederationConfig()}).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
public class FederatedRepositoryRepoTypeConfig extends LocalRepositoryRepoTypeConfig {
    private String proxyRef;
    private boolean disableProxy;
    private List<FederatedMember> federatedMembers = new ArrayList<>();
    private Long modificationDate;
}
