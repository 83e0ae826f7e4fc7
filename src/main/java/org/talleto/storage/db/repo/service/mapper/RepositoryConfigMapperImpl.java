/*
 * Turns a RepoConfig into a repository_config row and back, using one shared Jackson ObjectMapper.
 * Writing stores the whole configuration as JSON bytes along with its key, lower-case type,
 * package type and times. Reading resolves the row's type to a RepoDetailsType. It then forces
 * that type's config name into the JSON "type" property and fills in a missing key before binding
 * to RepoConfig. Unreadable rows are logged and give null.
 */
package org.talleto.storage.db.repo.service.mapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import lombok.extern.slf4j.Slf4j;

import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoDetailsType;
import org.talleto.storage.db.repo.entity.DbRepositoryConfig;

/**
 * Maps repository configurations to rows and back with JSON: the info blob is the configuration's JSON, and
 * reading it back picks the configuration class from the row's details type.
 */
@Slf4j
public class RepositoryConfigMapperImpl implements RepositoryConfigMapper {

    private static final String TYPE_PROPERTY = "type";
    /**
     * Properties in stored JSON that the class lacks are ignored, so blobs with extra fields still
     * load.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public DbRepositoryConfig repositoryConfigToDbRepositoryConfig(RepoConfig repoConfig) {
        if (repoConfig == null) {
            return null;
        }
        DbRepositoryConfig dbRepositoryConfig = new DbRepositoryConfig();
        dbRepositoryConfig.setKey(repoConfig.getKey());
        // Stored lower-case, the first form detailsTypeOf matches on reading.
        dbRepositoryConfig.setType(repoConfig.getRepoType().typeNameLowercase());
        dbRepositoryConfig.setPackageType(repoConfig.getPackageType() == null ? null : repoConfig.getPackageType().getType());
        dbRepositoryConfig.setCreated(repoConfig.getCreation());
        dbRepositoryConfig.setModified(repoConfig.getModification());
        try {
            // Serialization failure is unchecked here, unlike the read side, which only logs.
            dbRepositoryConfig.setRepositoryInfoBlob(MAPPER.writeValueAsBytes(repoConfig));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not write the configuration of repository " + repoConfig.getKey(), e);
        }
        return dbRepositoryConfig;
    }

    @Override
    public RepoConfig dbInfoBlobToRepositoryConfig(DbRepositoryConfig dbRepositoryConfig) {
        if (dbRepositoryConfig == null || dbRepositoryConfig.getRepositoryInfoBlob() == null) {
            return null;
        }
        // An unknown or null type gives null, since no class can be chosen.
        Optional<RepoDetailsType> detailsType = detailsTypeOf(dbRepositoryConfig.getType());
        if (detailsType.isEmpty()) {
            log.warn("Repository '{}' has unknown type '{}'", dbRepositoryConfig.getKey(), dbRepositoryConfig.getType());
            return null;
        }
        try {
            JsonNode tree = MAPPER.readTree(dbRepositoryConfig.getRepositoryInfoBlob());
            if (!(tree instanceof ObjectNode node)) {
                log.warn("Repository '{}' has a configuration that is not a JSON object", dbRepositoryConfig.getKey());
                return null;
            }
            // Overwrites any type in the JSON, so the row's column decides the type.
            node.put(TYPE_PROPERTY, detailsType.get().getConfigName());
            // Absent or JSON-null keys are filled from the row, so a blob without a key still
            // loads with the right key.
            if (!node.hasNonNull("key")) {
                node.put("key", dbRepositoryConfig.getKey());
            }
            return MAPPER.treeToValue(node, RepoConfig.class);
        } catch (IOException e) {
            log.warn("Could not read the configuration of repository '{}': {}", dbRepositoryConfig.getKey(), e.getMessage());
            // The stack trace goes only to debug, keeping the warning to one line.
            log.debug("Could not read the configuration of repository '{}'", dbRepositoryConfig.getKey(), e);
            return null;
        }
    }

    private static Optional<RepoDetailsType> detailsTypeOf(String type) {
        if (type == null) {
            return Optional.empty();
        }
        String lowerCase = type.toLowerCase(Locale.ROOT);
        // Matches the lower-case type name or the config name ignoring case, taking the first
        // match in enum order.
        return Arrays.stream(RepoDetailsType.values())
                .filter(candidate -> candidate.typeNameLowercase().equals(lowerCase)
                        || candidate.getConfigName().toLowerCase(Locale.ROOT).equals(lowerCase))
                .findFirst();
    }
}
