// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

/**
 * Download statistics.
 */
public interface PackageStatsService {

    void fileDownloaded(String repoKey, String path, String downloadedBy, long downloadedTime, boolean fromAnotherArtifactory);
}
