/*
 * Builds the update-or-reload strategy for a mode. STANDARD fetches the repository service from
 * the application context at each call, so that context must already be available. SYSTEM_STARTUP
 * uses a freshly created bootstrap storage helper.
 */
package org.talleto.repo.confighandler.manager;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.service.RepoConfigBootstrapStorageHelperFactory;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class UpdateOrReloadStrategyFactory {

    public UpdateOrReloadStrategy create(UpdateOrReloadStrategyMode strategyMode) {
        // A null mode falls back to the standard strategy rather than failing in the switch.
        if (strategyMode == null) {
            return createStandardStrategy();
        }

        UpdateOrReloadStrategy strategy = switch (strategyMode) {
            case SYSTEM_STARTUP -> createSystemStartupStrategy();
            case STANDARD -> createStandardStrategy();
        };

        return strategy;
    }

    private UpdateOrReloadStrategy createSystemStartupStrategy() {
        return new SystemStartupUpdateOrReloadStrategy(RepoConfigBootstrapStorageHelperFactory.create());
    }

    private UpdateOrReloadStrategy createStandardStrategy() {
        ArtifactoryContext context = ContextHelper.get();
        InternalRepositoryService repositoryService = context.beanForType(InternalRepositoryService.class);
        RepositoryConfigService repositoryConfigService = context.beanForType(RepositoryConfigService.class);

        return new StandardUpdateOrReloadStrategy(repositoryService);
    }

    /**
     * The manager's init always asks for STANDARD; SYSTEM_STARTUP is reached only through the
     * manager's mode-taking constructor.
     */
    public enum UpdateOrReloadStrategyMode {
        SYSTEM_STARTUP,
        STANDARD
    }
}
