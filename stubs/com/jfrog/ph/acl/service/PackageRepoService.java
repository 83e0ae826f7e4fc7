// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.exception.PackageNotFoundException;
import com.jfrog.ph.acl.virtual.resolution.PackageRepo;
import java.util.List;
import java.util.Set;
import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoInfo;
import org.talleto.common.repo.RepoType;

/**
 * Repository facts and item operations for the package handler.
 */
public interface PackageRepoService {

    boolean isRemote(String repoKey);

    RepoInfo getRepoInfo(String repoKey) throws PackageException;

    /**
     * Null when the repository has no package type.
     */
    PackageType getPackageType(String repoKey);

    void addAttribute(String repoKey, String path, String key, Set<String> valuesToAdd) throws PackageException;

    boolean existLocally(String repoKey, String path);

    void undeployArtifact(String repoKey, String path);

    String getRemoteRepoBaseUrl(String remoteRepoKey) throws PackageException;

    List<PackageRepo> getAllReposByType(PackageType packageType, RepoType repoType);

    String getRemoteCacheRepoKey(String remoteRepoKey) throws PackageNotFoundException;
}
