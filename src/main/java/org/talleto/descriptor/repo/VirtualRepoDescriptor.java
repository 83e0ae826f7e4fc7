package org.talleto.descriptor.repo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The descriptor of a virtual repository: its member repositories in resolution order. Members may
 * be virtual repositories themselves, so equality and text use the member keys, not the members.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class VirtualRepoDescriptor extends RepoBaseDescriptor {

    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private List<RepoDescriptor> repositories = new ArrayList<>();

    @EqualsAndHashCode.Include
    @ToString.Include(name = "repositories")
    private List<String> repositoryKeys() {
        return repositories.stream().map(RepoDescriptor::getKey).toList();
    }
}
