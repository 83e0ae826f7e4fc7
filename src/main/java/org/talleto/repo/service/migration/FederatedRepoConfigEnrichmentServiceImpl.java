/*
 * Migrates federated repository configs stored in the database. Each config whose members exist
 * only in the legacy repo-type location gets them, along with the modification date, copied into
 * the new location. Blobs are decoded by the mapper, filtered down to these cold repos, re-encoded
 * with the stored revision kept, and written in a single bulk update, after which the config cache
 * is rebuilt. Configs that decode to another type are logged and skipped. When nothing qualifies,
 * no write and no cache rebuild happen.
 */
package org.talleto.repo.service.migration;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.config.FederatedRepoConfigEnrichmentService;
import org.talleto.api.config.InternalRepositoryConfigService;
import org.talleto.model.FederatedRepoConfig;
import org.talleto.model.FederationConfig;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.federated.FederatedMember;
import org.talleto.storage.db.repo.entity.DbRepositoryConfig;
import org.talleto.storage.db.repo.service.RepositoryConfigStorageService;
import org.talleto.storage.db.repo.service.mapper.RepositoryConfigMapper;
import org.talleto.storage.db.repo.service.mapper.RepositoryConfigMapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class FederatedRepoConfigEnrichmentServiceImpl implements FederatedRepoConfigEnrichmentService {
    private final RepositoryConfigStorageService storageService;
    private final InternalRepositoryConfigService repositoryConfigService;
    private final RepositoryConfigMapper repositoryConfigMapper;

    @Autowired
    public FederatedRepoConfigEnrichmentServiceImpl(RepositoryConfigStorageService storageService,
                                                    InternalRepositoryConfigService repositoryConfigService) {
        this.storageService = storageService;
        this.repositoryConfigService = repositoryConfigService;
        // The mapper is built here directly instead of being passed in through the constructor.
        this.repositoryConfigMapper = new RepositoryConfigMapperImpl();
    }

    @Override
    public void enrichColdFederatedReposBlobs() {
        // one timestamp for the whole enriched batch
        long now = System.currentTimeMillis();
        // Optional.stream inside flatMap drops every config that is not federated or not cold. The
        // cold filter runs first, so the legacy member list copied below is never null or empty.
        // Collecting to a Set merges entries that are equal by equals.
        Set<DbRepositoryConfig> coldEnrichedRepos = storageService
                .findRepositoriesByDetailsType(RepoDetailsType.FEDERATED.typeNameLowercase()).stream()
                .flatMap(dbConfig ->
                        toFederatedRepoConfig(dbConfig)
                                .filter(this::isColdFederatedRepo)
                                .map(repoConfig -> {
                                    // copy federation members from legacy location to new location
                                    List<FederatedMember> legacyMembers = repoConfig.getRepoTypeConfig().getFederatedMembers();
                                    // use a new ArrayList so new location does not share reference with original
                                    repoConfig.setFederatedMembers(new ArrayList<>(legacyMembers));
                                    // copy modificationDate to the new location
                                    repoConfig.setModificationDate(repoConfig.getRepoTypeConfig().getModificationDate());
                                    // bump modification timestamp
                                    repoConfig.setModification(now);
                                    DbRepositoryConfig enriched = repositoryConfigMapper.repositoryConfigToDbRepositoryConfig(repoConfig);
                                    // preserve revision from DB
                                    enriched.setRevision(dbConfig.getRevision());
                                    return enriched;
                                }).stream())
                .collect(Collectors.toSet());

        // Returning early skips an empty bulk write and an unneeded cache rebuild.
        if (coldEnrichedRepos.isEmpty()) {
            log.info("No cold federated repositories to enrich; federation members are already in the new location");
            return;
        }
        log.info("Enriching {} cold federated repositories: copying federation members into the new config location",
                coldEnrichedRepos.size());
        storageService.bulkUpdateRepositoryConfigs(coldEnrichedRepos, Set.of());
        // Rebuilding after the bulk write lets the cache pick up the enriched configs.
        repositoryConfigService.rebuildRepoConfigCache();
    }

    private Optional<FederatedRepoConfig> toFederatedRepoConfig(DbRepositoryConfig dbRepositoryConfig) {
        // The decoded blob may be null or of another config type; both cases fall through to the
        // warning.
        Object repositoryConfig = repositoryConfigMapper.dbInfoBlobToRepositoryConfig(dbRepositoryConfig);
        if (repositoryConfig instanceof FederatedRepoConfig federatedRepoConfig) {
            return Optional.of(federatedRepoConfig);
        }

        // Unexpected config type: log at warn and skip instead of throwing
        String actualConfigType = repositoryConfig == null ? "null" : repositoryConfig.getClass().getSimpleName();
        log.warn("Skipping repository '{}' with details type '{}' during federated enrichment: expected {}, got {}",
                dbRepositoryConfig.getKey(), dbRepositoryConfig.getType(),
                FederatedRepoConfig.class.getSimpleName(), actualConfigType);
        return Optional.empty();
    }

    private boolean isColdFederatedRepo(FederatedRepoConfig repoConfig) {
        FederationConfig federationConfig = repoConfig.getBaseConfig().getFederationConfig();
        // A missing federation config counts the same as an empty member list.
        List<FederatedMember> newLocationMembers = federationConfig != null
                ? federationConfig.getMembers()
                : null;
        boolean newLocationEmpty = newLocationMembers == null || newLocationMembers.isEmpty();

        List<FederatedMember> legacyMembers = repoConfig.getRepoTypeConfig().getFederatedMembers();
        boolean legacyHasMembers = legacyMembers != null && !legacyMembers.isEmpty();

        // With no federation config and two legacy members, both flags are true and the repo is
        // cold. With one member already in the new location, or a null or empty legacy list, it is
        // left alone.
        return newLocationEmpty && legacyHasMembers;
    }
}
