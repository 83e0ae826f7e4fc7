// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

import org.talleto.common.repo.PackageType;

/**
 * Recalculates package indexes of repositories.
 */
public interface PackageRepoIndexCalculatorService {

    void reindex(PackageType packageType, String repoKey);

    void reindexSpecificPath(PackageType packageType, String repoKey, String path);
}
