/*
 * Looks up a mapper by descriptor class and turns each descriptor into a field map, which it
 * serialises to JSON bytes. The registered sub converters then run over those bytes, and the
 * result is wrapped in a DbRepositoryConfig. The mapper registry and the converter manager are
 * filled once in the constructor and only read afterwards.
 */
package org.talleto.repo.migration.mappers;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nonnull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.talleto.descriptor.repo.FederatedRepoDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.descriptor.repo.releasebundle.ReleaseBundlesRepoDescriptor;
import org.talleto.repo.converter.RepositoriesConfigSubConverter;
import org.talleto.repo.converter.RepositoriesConverterManager;
import org.talleto.storage.db.repo.entity.DbRepositoryConfig;
import org.jfrog.common.JsonUtils;

@Slf4j
public class RepoConfigMapperHolder {
    /**
     * Keys are exact descriptor classes, and lookup uses containsKey on the given class, so a
     * subclass with no entry of its own finds no mapper.
     */
    private final Map<Class<?>, RepoConfigMapper<?>> mappers = new HashMap<>();
    private final RepositoriesConverterManager repoConverterManager;

    /**
     * The sub converter set is handed to the manager, which applies the converters during
     * convertAsBytes.
     */
    public RepoConfigMapperHolder(Set<RepositoriesConfigSubConverter> subConverters) {
        mappers.put(LocalRepoDescriptor.class, new LocalRepositoryDescriptorMapper());
        mappers.put(RemoteRepoDescriptor.class, new RemoteRepositoryDescriptorMapper());
        mappers.put(VirtualRepoDescriptor.class, new VirtualRepositoryDescriptorMapper());
        mappers.put(FederatedRepoDescriptor.class, new FederatedRepositoryDescriptorMapper());
        mappers.put(ReleaseBundlesRepoDescriptor.class, new ReleaseBundleRepositoryDescriptorMapper());

        repoConverterManager = new RepositoriesConverterManager(subConverters);
    }

    @Nonnull
    @SuppressWarnings(value = "unchecked")
    public <E extends RepoDescriptor> List<DbRepositoryConfig> map(Class<E> clazz, Map<String, E> descriptors) {
        // Null or empty input returns an empty immutable list before the class lookup, so even an
        // unregistered class gives no error here.
        if (Objects.isNull(descriptors) || CollectionUtils.isEmpty(descriptors.values())) {
            return List.of();
        }
        if (mappers.containsKey(clazz)) {
            // The unchecked cast relies on the constructor registering each class with a mapper
            // for that same descriptor type.
            RepoConfigMapper<E> mapper = (RepoConfigMapper<E>) mappers.get(clazz);
            return descriptors.values()
                    .stream()
                    .map(descriptor -> convertMapOfFieldsToDbEntity(descriptor, mapper))
                    .collect(Collectors.toList());
        }

        throw new IllegalArgumentException("Repository class " + clazz.getSimpleName() + " does not have mapper");
    }

    @VisibleForTesting
    @Nonnull
    <E extends RepoDescriptor> DbRepositoryConfig convertMapOfFieldsToDbEntity(@Nonnull E descriptor,
                                                                               @Nonnull RepoConfigMapper<E> mapper) {
        // Produces a map of original fields.
        Map<String, Object> originalFields = mapper.map(descriptor);

        // Convert original fields to JSON byte array. JSON byte array will be used in sub converters.
        byte[] originalFieldsAsBytes = JsonUtils.getInstance().valueToByteArray(originalFields);
        // The config JSON may hold credentials, so only the repo key is logged.
        log.debug("Repo config json before applying sub converters for repo {}", descriptor.getKey());
        // Applies sub converters and prepares converted JSON byte array.
        byte[] convertedFieldsAsBytes = this.repoConverterManager.convertAsBytes(originalFieldsAsBytes);
        log.debug("Repo config json after applying sub converters for repo {}", descriptor.getKey());
        // Each descriptor reads the clock on its own, so entities in one batch can carry slightly
        // different timestamps. The repo type comes from the mapper, for example REMOTE.
        return RepoConfigMigrationMapperUtils.createDbRepoConfig(descriptor, mapper.getRepoType(), convertedFieldsAsBytes, System.currentTimeMillis());
    }
}
