package org.talleto.repo;

import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.model.RealRepoConfig;

/**
 * A repository that holds or fetches content itself: local, federated, cache or remote.
 */
public interface RealRepo<T extends RealRepoDescriptor, C extends RealRepoConfig> extends Repo<T, C> {
}
