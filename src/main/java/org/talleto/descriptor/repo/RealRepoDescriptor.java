package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Base of the descriptors of repositories that hold content (local, remote, federated, cache).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public abstract class RealRepoDescriptor extends RepoBaseDescriptor {
    private boolean blackedOut;
}
