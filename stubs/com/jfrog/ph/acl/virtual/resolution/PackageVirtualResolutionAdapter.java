// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.virtual.resolution;

import com.jfrog.ph.acl.exception.PackageVirtualTraversalException;
import org.talleto.common.resource.BaseResource;

/**
 * Lets the package handler resolve items of virtual repositories itself.
 */
public interface PackageVirtualResolutionAdapter {

    boolean shouldUsePackageVirtualResolution(String virtualRepoKey);

    BaseResource getItemInfoFromVirtual(PackageRepo virtualRepo, PackageRequestContext context) throws PackageVirtualTraversalException;
}
