/*
 * Compares the in-memory repository configurations with the stored rows by modification time and
 * writes back, in one bulk update, only those newer than their row. Keys absent from the table are
 * skipped, so this never inserts.
 */
package org.talleto.storage.db.fs.service;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.storage.db.repo.entity.DbRepositoryConfig;
import org.talleto.storage.db.repo.service.RepositoryConfigStorageService;
import org.talleto.storage.db.repo.service.mapper.RepositoryConfigMapper;
import org.talleto.storage.db.repo.service.mapper.RepositoryConfigMapperImpl;

/**
 * Writes the repository configurations of the in-memory config cache whose modification time is later
 * than that of their stored row. A configuration without a row is not written: its repository was removed.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RepositoryPersistingServiceImpl implements RepositoryPersistingService {

    private final RepositoryConfigService repositoryConfigService;
    private final RepositoryConfigStorageService storageService;
    private final RepositoryConfigMapper mapper = new RepositoryConfigMapperImpl();

    @Override
    public void persist() {
        // Maps each key to its stored modification time; two rows with the same key would make
        // toMap throw IllegalStateException.
        Map<String, Long> stored = storageService.findAll().stream()
                .collect(Collectors.toMap(DbRepositoryConfig::getKey, DbRepositoryConfig::getModified));
        // Example: a stored time of 100 and an in-memory time of 150 is written; an in-memory time
        // of 100 or less is skipped, as is a key with no stored row.
        Set<DbRepositoryConfig> changed = repositoryConfigService.getAllRepoConfigs().stream()
                .filter(config -> stored.containsKey(config.getKey()) && config.getModification() > stored.get(config.getKey()))
                .map(mapper::repositoryConfigToDbRepositoryConfig)
                .collect(Collectors.toSet());
        // An idle run makes no database call and logs nothing.
        if (!changed.isEmpty()) {
            storageService.bulkUpdateRepositoryConfigs(changed, Set.of());
            // Keys are sorted so the log line does not depend on set order.
            log.info("Persisted the configurations of repositories {}",
                    changed.stream().map(DbRepositoryConfig::getKey).sorted().toList());
        }
    }
}
