// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

import com.jfrog.ph.acl.model.PackageArtifact;
import java.util.List;

/**
 * Cache of NuGet packages for searches.
 */
public interface PackageNugetCache {

    void removeNuPkgFromCache(PackageArtifact affectedItem);

    void addNuPkgToRepoCache(PackageArtifact artifact, boolean async);

    List<PackageArtifact> searchNuPkg(String repoKey, String query, boolean isSemVer2Endpoint);

    List<PackageArtifact> searchV2NuPkg(String repoKey, String searchTerm, boolean includePreRelease, boolean shouldRemoveSemVer2Results);

    void recalculateCache(String repoKey, boolean force);
}
