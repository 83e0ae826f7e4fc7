/*
 * Handles manual reindex requests. It first checks that the caller can manage the repository path,
 * then resolves the repository's package type. For types the specification supports, it
 * recalculates the index for the given path or, if no path is given, for the whole repository. A
 * missing permission throws, while an unknown or unsupported type ends quietly.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.exception.PackageForbiddenException;
import com.jfrog.ph.acl.service.PackageRepoIndexCalculatorService;
import com.jfrog.ph.acl.service.PackageRepoService;
import com.jfrog.ph.acl.service.PackageSpecificationAdapter;

import jakarta.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.repo.PackageType;
import org.talleto.ph.selector.IndexingSelector;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

@Slf4j
public class PackageIndexingSelectorImpl implements IndexingSelector {
    private final PackageRepoService packageRepoService;
    private final PackageSpecificationAdapter packageSpecification;
    private final AddonsManager addonsManager;
    private final PackageRepoIndexCalculatorService packageRepoIndexCalculatorService;
    private final AuthorizationService authorizationService;

    public PackageIndexingSelectorImpl(PackageRepoService packageRepoService,
                                       PackageSpecificationAdapter packageSpecification,
                                       AddonsManager addonsManager,
                                       PackageRepoIndexCalculatorService packageRepoIndexCalculatorService,
                                       AuthorizationService authorizationService) {
        this.packageRepoService = packageRepoService;
        this.packageSpecification = packageSpecification;
        this.addonsManager = addonsManager;
        this.packageRepoIndexCalculatorService = packageRepoIndexCalculatorService;
        this.authorizationService = authorizationService;
    }

    public void reindex(String repoKey, @Nullable String path) throws Exception {
        // The path may be null; the RepoPath built here is what the permission check runs against.
        RepoPath repoPath = RepoPathFactory.create(repoKey, path);
        if (!authorizationService.canManage(repoPath)) {
            // Only users with manage permission on the path may trigger indexing.
            String msg = "Skipping indexing request - user without manage permissions";
            log.debug(msg);
            // Thrown rather than returned, so the caller can report a forbidden response.
            throw new PackageForbiddenException(msg);
        }

        PackageType packageType = packageRepoService.getPackageType(repoKey);
        // An unknown package type is only logged at warn level and returns without an exception.
        if (packageType == null) {
            log.warn("Skipping indexing request - package type not found for repo {}", repoKey);
            return;
        }

        // A null, empty or whitespace-only path counts as blank, so a path of " " reindexes the
        // whole repository.
        boolean isNotEmptyPath = StringUtils.isNotBlank(path);
        // Unsupported package types fall through with no log and no work done.
        if (packageSpecification.isSupportedPackage(packageType)) {
            if (isNotEmptyPath) {
                packageRepoIndexCalculatorService.reindexSpecificPath(packageType, repoKey, path);
            } else {
                packageRepoIndexCalculatorService.reindex(packageType, repoKey);
            }
        }
    }
}
