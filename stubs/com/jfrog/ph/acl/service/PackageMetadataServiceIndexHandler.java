// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

import com.google.common.collect.Multimap;
import com.jfrog.ph.acl.model.PackageArtifact;

/**
 * Sends packages to the metadata server's index.
 */
public interface PackageMetadataServiceIndexHandler {

    void indexPackageAsync(PackageArtifact packageArtifact, Multimap<String, String> properties);
}
