package org.talleto.descriptor.repo;

import org.talleto.model.VirtualRepoConfig;

/**
 * A filter that accepts every virtual repository.
 */
public class EmptyVirtualResolverFilter implements VirtualResolverFilter {

    @Override
    public boolean accepts(VirtualRepoConfig virtualRepoConfig) {
        return true;
    }
}
