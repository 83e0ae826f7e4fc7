/*
 * A Spring component that creates PypiHttpRepo instances for the Pypi repo type. The six services
 * it holds are injected once at construction and never change. Each build call combines them with
 * the caller's config, descriptor and previous remote repo. Any logic specific to PyPI paths lives
 * in PypiHttpRepo, not here.
 */
package org.talleto.repo;

import org.talleto.addon.AddonsManager;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.repo.ResearchService;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.schedule.monitor.OnlineMonitorService;
import org.talleto.throtlling.generic.rrl.service.IRequestRateLimiterService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PypiHttpRepoFactory implements HttpRepoFactory {

    private final InternalRepositoryService repositoryService;
    private final AddonsManager addonsManager;
    private final ResearchService researchService;
    private final OnlineMonitorService onlineMonitorService;
    private final CentralConfigService configService;
    private final IRequestRateLimiterService rateLimiterService;

    @Autowired
    public PypiHttpRepoFactory(InternalRepositoryService repositoryService, AddonsManager addonsManager, ResearchService researchService, OnlineMonitorService onlineMonitorService, CentralConfigService configService, IRequestRateLimiterService rateLimiterService) {
        this.repositoryService = repositoryService;
        this.addonsManager = addonsManager;
        this.researchService = researchService;
        this.onlineMonitorService = onlineMonitorService;
        this.configService = configService;
        this.rateLimiterService = rateLimiterService;
    }

    @Override
    public HttpRepo build(RemoteRepoConfig remoteRepoConfig, HttpRepoDescriptor repoDescriptor, RemoteRepo oldRemoteRepo) {
        // Each call returns a fresh repo. Note that the descriptor comes before the config in the
        // constructor's argument order.
        return new PypiHttpRepo(repoDescriptor, remoteRepoConfig, repositoryService, addonsManager,
                researchService, oldRemoteRepo, onlineMonitorService, configService, rateLimiterService);
    }

    @Override
    public RepoType getRepoType() {
        // Must match the type of the repo that build creates.
        return RepoType.Pypi;
    }
}
