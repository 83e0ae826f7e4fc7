/*
 * Decides whether a request should use package-handler virtual resolution, and resolves item info
 * from a virtual repository for such requests, reporting traversal failures as a checked
 * exception.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.exception.PackageVirtualTraversalException;
import com.jfrog.ph.acl.virtual.resolution.PackageRepo;
import com.jfrog.ph.acl.virtual.resolution.PackageRequestContext;

import org.talleto.common.resource.BaseResource;
import org.talleto.request.InternalRequestContext;

public interface PackageVirtualResolutionService {

    boolean shouldUsePackageVirtualResolution(InternalRequestContext requestContext);

    BaseResource getItemInfoFromVirtual(PackageRepo virtualRepo, PackageRequestContext context) throws PackageVirtualTraversalException;

}
