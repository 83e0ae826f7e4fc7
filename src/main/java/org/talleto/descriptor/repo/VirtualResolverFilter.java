package org.talleto.descriptor.repo;

import org.talleto.model.VirtualRepoConfig;

/**
 * Decides which virtual repositories take part when the members of a virtual repository are
 * resolved.
 */
public interface VirtualResolverFilter {

    boolean accepts(VirtualRepoConfig virtualRepoConfig);
}
