/*
 * Turns a system-repository kind into a stored local repository configuration. The constructor
 * fills a fixed lookup from each supported kind to the SystemRepoBase subclass that shapes its
 * configuration. buildSystemRepo looks up that helper and lets it build the configuration against
 * the current central descriptor. It then hands the result to the repository service to insert or
 * update.
 */
package org.talleto.repo.system;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.config.CentralConfigService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.model.LocalRepoConfig;
import org.talleto.repo.system.SystemRepos.SystemRepoConfig;
import org.talleto.repo.system.suppliers.BillingRepo;
import org.talleto.repo.system.suppliers.BuildInfoRepo;
import org.talleto.repo.system.suppliers.EdgeRepo;
import org.talleto.repo.system.suppliers.FullSyncRepo;
import org.talleto.repo.system.suppliers.GridInfoRepo;
import org.talleto.repo.system.suppliers.InTransitRepo;
import org.talleto.repo.system.suppliers.LogShippingRepo;
import org.talleto.repo.system.suppliers.PipeinfoRepo;
import org.talleto.repo.system.suppliers.ReleaseBundleRepo;
import org.talleto.repo.system.suppliers.SystemRepoBase;
import org.talleto.repo.system.suppliers.UsageRepo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
@Slf4j
public class SystemRepoConfigFactory {

    /**
     * Immutable lookup built once; any kind absent from it has no builder and is rejected by
     * buildSystemRepo.
     */
    private final Map<SystemRepoConfig, SystemRepoBase> systemRepoSuppliers;
    private final RepositoryService repositoryService;
    private final CentralConfigService centralConfigService;

    @Autowired
    public SystemRepoConfigFactory(RepositoryService repositoryService, CentralConfigService centralConfigService) {
        this.repositoryService = repositoryService;
        this.centralConfigService = centralConfigService;
        // Map.of rejects null and duplicate keys, and its overloads stop at ten pairs, which this
        // call already uses; an eleventh entry would need Map.ofEntries.
        this.systemRepoSuppliers = Map.of(
                SystemRepoConfig.IN_TRANSIT, new InTransitRepo(),
                SystemRepoConfig.EDGE_UPLOADS, new EdgeRepo(),
                SystemRepoConfig.RELEASE_BUNDLE, new ReleaseBundleRepo(),
                SystemRepoConfig.PIPEINFO, new PipeinfoRepo(),
                SystemRepoConfig.BUILDINFO, new BuildInfoRepo(),
                SystemRepoConfig.LOG_SHIPPING, new LogShippingRepo(),
                SystemRepoConfig.USAGE, new UsageRepo(),
                SystemRepoConfig.BILLING, new BillingRepo(),
                SystemRepoConfig.FULL_SYNC, new FullSyncRepo(),
                SystemRepoConfig.GRID_INFO, new GridInfoRepo()
        );
    }

    /**
     * Builds the given kind under a caller-chosen key, so one kind can be stored under another
     * name. A null kind fails at the lookup, because maps from Map.of refuse null queries. An
     * unknown kind is logged at warn level and nothing is written; the warning shows the kind's
     * default key, not repoKey. The descriptor is read fresh on each call, so layouts and property
     * sets follow the current central configuration.
     */
    public void buildSystemRepo(SystemRepoConfig repoConfig, String repoKey) {
        SystemRepoBase repo = systemRepoSuppliers.get(repoConfig);
        if (repo == null) {
            log.warn("Tried to build a system repo with a non existing system repo - {}", repoConfig.getRepoKey());
            return;
        }
        log.debug("Fetched system repo - {}", repoConfig.getRepoKey());

        LocalRepoConfig systemRepoConfig = repo.createSystemRepoConfig(
                centralConfigService.getDescriptor(), repoKey);
        repositoryService.upsertRepoConfig(systemRepoConfig);
    }

    /**
     * Uses the kind's own default key; for example, buildSystemRepo(BUILDINFO) stores under
     * BUILDINFO.getRepoKey().
     */
    public void buildSystemRepo(SystemRepoConfig repoConfig) {
        buildSystemRepo(repoConfig, repoConfig.getRepoKey());
    }
}
