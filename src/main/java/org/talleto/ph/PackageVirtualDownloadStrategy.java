/*
 * Serves item lookups in a virtual repository by delegating to the package resolution service and
 * adapting its result to the repository layer's resource types. A not-found result from that
 * service becomes an unfound repository resource that keeps its reason and status code. Any other
 * result is returned by casting it directly.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.exception.PackageVirtualTraversalException;
import com.jfrog.ph.acl.resource.PackageUnfoundedResource;

import org.talleto.common.resource.BaseResource;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.virtual.VirtualDownloadStrategy;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.UnfoundRepoResource;

public class PackageVirtualDownloadStrategy implements VirtualDownloadStrategy {

    private final VirtualRepo virtualRepo;
    private final PackageVirtualResolutionService packageVirtualResolutionService;

    public PackageVirtualDownloadStrategy(VirtualRepo virtualRepo,
                                          PackageVirtualResolutionService packageVirtualResolutionService) {
        this.virtualRepo = virtualRepo;
        this.packageVirtualResolutionService = packageVirtualResolutionService;
    }

    @Override
    public RepoResource getInfo(InternalRequestContext context) throws PackageVirtualTraversalException {
        BaseResource res = packageVirtualResolutionService.getItemInfoFromVirtual(virtualRepo, context);
        // Only not-found results are replaced; every other resource is cast as-is, so a result
        // that is not a RepoResource would fail with ClassCastException.
        if (res instanceof PackageUnfoundedResource) {
            RepoPath repoPath = RepoPathFactory.create(res.getRepoKey(), res.getPath());
            res = new UnfoundRepoResource(repoPath, ((PackageUnfoundedResource) res).getReason(), ((PackageUnfoundedResource) res).getStatusCode());
        }
        return (RepoResource) res; // in case there's a problem the res will return as unfound repo resource
    }
}
