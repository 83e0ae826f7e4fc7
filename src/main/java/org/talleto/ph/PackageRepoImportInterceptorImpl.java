/*
 * Notifies the package event listener with a REPO_IMPORT event after a repository import finishes,
 * but only when the repo key belongs to a supported package type. The repo info is loaded from the
 * repository service first and sent inside the event context. Any Exception from these steps is
 * logged and not rethrown.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.listener.repository.PackageRepositoryEventContext;
import com.jfrog.ph.acl.listener.repository.PackageRepositoryEventListener;
import com.jfrog.ph.acl.listener.repository.PackageRepositoryEventType;
import com.jfrog.ph.acl.service.PackageRepoService;
import com.jfrog.ph.acl.service.PackageSpecificationAdapter;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.repo.RepoInfo;
import org.talleto.common.status.MutableStatusHolder;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.interceptor.StorageAggregationInterceptor;

@Slf4j
public class PackageRepoImportInterceptorImpl  implements StorageAggregationInterceptor {


    private final PackageRepositoryEventListener importListener;
    private final PackageSpecificationAdapter packageSpecificationAdapter;
    private final PackageRepoService repositoryService;

    public PackageRepoImportInterceptorImpl(PackageRepositoryEventListener packagesListener,
                                            PackageSpecificationAdapter packageSpecificationAdapter,
                                            PackageRepoService repositoryService) {
        this.importListener = packagesListener;
        this.packageSpecificationAdapter = packageSpecificationAdapter;
        this.repositoryService = repositoryService;
    }

    @Override
    public void afterRepoImport(RepoPath rootRepoPath, int itemsCount, MutableStatusHolder status) {
        // Read outside the try block, so a null root path throws here instead of being logged.
        String repoKey = rootRepoPath.getRepoKey();
        try {
            // For an unsupported repo key, nothing is loaded and no event is sent.
            if (packageSpecificationAdapter.isSupportedPackage(repoKey)) {
                RepoInfo repoInfo = repositoryService.getRepoInfo(repoKey);
                PackageRepositoryEventContext repoImportEvent = new PackageRepositoryEventContext(repoKey,
                        repoInfo, PackageRepositoryEventType.REPO_IMPORT);
                importListener.handleEvent(repoImportEvent);
            }
        } catch (Exception e) {
            // A PackageException is logged with its status and its internal and public reasons.
            // Following SLF4J convention, the trailing exception argument is logged as a stack
            // trace.
            if (e instanceof PackageException pe) {
                log.error("Failed to handle afterRepoImport event on {}: {}, {}, {}, {}", repoKey, pe.getStatus(), pe.getInternalReason(), pe.getPublicReason(), e.getMessage(), e);
            } else {
                log.error("Failed to handle afterRepoImport event on {}: {}", repoKey, e.getMessage(), e);
            }
        }
    }
}
