// Stand-in for the outside build-info library: its facade, answering from the program's
// repositories and the sign-in server's settings.
package com.jfrog.build.acl.bridge;

import com.jfrog.build.acl.util.BuildInfoUtils;

import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.security.access.AccessService;

/**
 * Build-info repositories are the repositories of package type build info. Basic read of every
 * build is on when the sign-in server's setting {@code security.buildGlobalBasicReadAllowed} is
 * true, for anonymous users only when {@code security.buildGlobalBasicReadForAnonymous} is too.
 */
public class LocalBuildFacade implements BuildFacade {

    private final InternalRepositoryService repositoryService;
    private final AccessService accessService;
    private final SecurityService securityService;

    public LocalBuildFacade(InternalRepositoryService repositoryService, AccessService accessService,
            SecurityService securityService) {
        this.repositoryService = repositoryService;
        this.accessService = accessService;
        this.securityService = securityService;
    }

    @Override
    public String normaliseBuildRepoName(String buildRepo) {
        return buildRepo == null || buildRepo.isBlank() ? BuildInfoUtils.DEFAULT_BUILD_INFO_REPO : buildRepo;
    }

    @Override
    public boolean isBuildInfoRepo(String repoKey) {
        return repositoryService.existsByPackageType(RepoType.BuildInfo, repoKey);
    }

    @Override
    public boolean hasBasicReadPermissionForAllBuilds() {
        return isOn("security.buildGlobalBasicReadAllowed")
                && (!securityService.isAnonymous() || isOn("security.buildGlobalBasicReadForAnonymous"));
    }

    private boolean isOn(String setting) {
        return Boolean.TRUE.equals(accessService.getConfigurationValue(setting));
    }
}
