// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

import com.jfrog.ph.acl.model.PackageXrayGateStatus;

/**
 * Security scan answers on repositories and artifacts.
 */
public interface PackageXrayService {

    boolean isXrayEnabledForRepo(String repoKey, boolean forceCheckEntitlement);

    PackageXrayGateStatus getArtifactXrayGateStatus(String repoKey, String path, boolean forceCheckEntitlement);
}
