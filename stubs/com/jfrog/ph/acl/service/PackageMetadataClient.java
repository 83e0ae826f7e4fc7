// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

import com.jfrog.ph.acl.model.PackageArtifact;
import java.util.List;

/**
 * Searches packages in the metadata server.
 */
public interface PackageMetadataClient {

    /**
     * One artifact per matching package version stored in the repository.
     */
    List<PackageArtifact> search(String repoKey, String searchTerms, String limit);
}
