// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.model.packagearchive;

import org.talleto.common.repo.PackageType;

/**
 * Which package versions of a repository to find for archiving: by package type, age, versions to
 * keep, and optionally one package name and version, with paging (offset, limit).
 */
public record PackageArchiveQuery(String repoKey, PackageType packageType, int notDownloadedForDays, int keepLastVersions,
                                  int offset, String packageName, String packageVersion, int limit) {
}
