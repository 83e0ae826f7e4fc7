package org.talleto.repo;

import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.model.RealRepoConfig;

/**
 * A repository that stores its content: local, federated and cache repositories.
 */
public interface LocalRepo<T extends LocalRepoDescriptor, C extends RealRepoConfig>
        extends RealRepo<T, C>, StoringRepo<T, C> {
}
