package org.talleto.descriptor.repo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.talleto.repo.federated.FederatedMember;

/**
 * The descriptor of a federated repository: a local repository with the members of its federation.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class FederatedRepoDescriptor extends LocalRepoDescriptor {
    private List<FederatedMember> federatedMembers = new ArrayList<>();
}
