/*
 * Makes the resolution decision and the lookup by delegating to a package virtual resolution
 * adapter; its only addition is a per-request header that can force the decision.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.exception.PackageVirtualTraversalException;
import com.jfrog.ph.acl.virtual.resolution.PackageRepo;
import com.jfrog.ph.acl.virtual.resolution.PackageRequestContext;
import com.jfrog.ph.acl.virtual.resolution.PackageVirtualResolutionAdapter;

import lombok.NonNull;

import org.talleto.common.resource.BaseResource;
import org.talleto.request.InternalRequestContext;

public class PackageVirtualResolutionServiceImpl implements PackageVirtualResolutionService {

    private final PackageVirtualResolutionAdapter packageHandlerVirtualService;

    public PackageVirtualResolutionServiceImpl(PackageVirtualResolutionAdapter packageVirtualResolutionAdapter) {
        this.packageHandlerVirtualService = packageVirtualResolutionAdapter;
    }

    @Override
    public boolean shouldUsePackageVirtualResolution(@NonNull InternalRequestContext context) {
        // Any packageHandlerEnabled header forces package resolution whatever its value, so a
        // value of "false" still enables it; with no request or no such header, the adapter
        // decides by repository key.
        boolean isPackageHandlerEnabled = context.getRequest() != null && context.getRequest().getHeaderValues("packageHandlerEnabled").hasMoreElements();
        return isPackageHandlerEnabled || packageHandlerVirtualService.shouldUsePackageVirtualResolution(context.getRepoKey());
    }

    @Override
    public BaseResource getItemInfoFromVirtual(PackageRepo virtualRepo, PackageRequestContext context) throws PackageVirtualTraversalException {
        return packageHandlerVirtualService.getItemInfoFromVirtual(virtualRepo, context);
    }

}
