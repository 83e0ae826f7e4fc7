/*
 * Declares the BuildFacade bean as a LocalBuildFacade built from the repository, access and
 * security services.
 */
package org.talleto.security;

import com.jfrog.build.acl.bridge.BuildFacade;
import com.jfrog.build.acl.bridge.LocalBuildFacade;

import org.talleto.api.security.SecurityService;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.security.access.AccessService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The build-info library's facade that the permission checks ask about build-info repositories.
 */
@Configuration
public class BuildFacadeConfiguration {

    /**
     * Spring injects the three services from the context and makes this bean once, in its default
     * singleton scope.
     */
    @Bean
    public BuildFacade buildFacade(InternalRepositoryService repositoryService, AccessService accessService,
            SecurityService securityService) {
        return new LocalBuildFacade(repositoryService, accessService, securityService);
    }
}
