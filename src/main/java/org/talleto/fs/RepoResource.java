package org.talleto.fs;

import org.talleto.common.resource.BaseResource;
import org.talleto.repo.RepoPath;
import org.talleto.resource.RepoResourceInfo;

/**
 * What a repository answers for a requested path: found or not, blocked, expired, and the found
 * item's information.
 */
public interface RepoResource extends BaseResource {

    RepoPath getRepoPath();

    /**
     * @return the information of the found item (path, checksums, size, times)
     */
    RepoResourceInfo getInfo();

    /**
     * @return the length of the found content in bytes
     */
    long getSize();

    boolean isFound();

    /**
     * @return true when the resource may expire (metadata of remote caches and virtual caches)
     */
    boolean isExpirable();

    /**
     * @return true when the cached copy is expired and must be checked against its origin
     */
    boolean isExpired();

    /**
     * @return true when the resource was found but must not be served
     */
    boolean isBlocked();
}
