package org.talleto.descriptor.repo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * The external dependencies of a repository: whether they are fetched, the URL patterns and the
 * remote repository that serves them.
 */
@Data
@NoArgsConstructor
public class ExternalDependenciesConfig implements Descriptor {
    private boolean enabled;
    private List<String> patterns = new ArrayList<>();
    private RemoteRepoDescriptor remoteRepo;
}
