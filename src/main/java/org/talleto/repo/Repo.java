package org.talleto.repo;

import com.jfrog.ph.acl.virtual.resolution.PackageRepo;

import org.talleto.checksum.policy.ChecksumPolicy;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.model.RepoConfig;
import org.talleto.request.InternalRequestContext;

/**
 * A live repository: built from its descriptor and repository config, it answers requests for
 * paths in it.
 */
public interface Repo<T extends RepoDescriptor, C extends RepoConfig> extends PackageRepo {

    String getKey();

    T getDescriptor();

    C getRepoConfig();

    /**
     * @return true for repositories that hold or fetch content themselves (local, cache, remote,
     * federated), false for virtual ones
     */
    boolean isReal();

    /**
     * @return true for repositories that store content (local, federated and cache repositories)
     */
    boolean isLocal();

    /**
     * @return true for the cache repository of a remote repository
     */
    boolean isCache();

    ChecksumPolicy getChecksumPolicy();

    /**
     * Finds the requested path in this repository. Never returns null: a missing item comes back
     * as an unfound resource.
     */
    RepoResource getInfo(InternalRequestContext context);
}
