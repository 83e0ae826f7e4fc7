package org.talleto.metadata.service.provider;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;

/**
 * How one package type keeps its metadata in item properties: the property keys of name, version,
 * description, tags..., the properties not copied as user properties, and the lead file extensions.
 */
public interface TypeSpecificMetadataTemplate {

    default Optional<String> getNameKey() {
        return Optional.empty();
    }

    default Optional<String> getVersionKey() {
        return Optional.empty();
    }

    default Optional<String> getDescriptionKey() {
        return Optional.empty();
    }

    default Optional<String> getTagKey() {
        return Optional.empty();
    }

    /**
     * Splits a tag property value into tags (one tag per value by default).
     */
    default Function<String, Set<String>> getTagValueResolver() {
        return Set::of;
    }

    default Optional<String> getArchitectureKey() {
        return Optional.empty();
    }

    default Optional<String> getDistributionKey() {
        return Optional.empty();
    }

    /**
     * Properties that are not copied to the package version as user properties.
     */
    default Set<String> getExcludedUserProperties() {
        return Set.of();
    }

    /**
     * Extensions of the lead files of the type (e.g. {@code tgz}).
     */
    Set<String> getLeadFileExtensions();

    /**
     * The package name of the lead file, or null if it cannot be told.
     */
    @Nullable
    String getName(Properties properties, RepoPath repoPath);

    /**
     * The package version of the lead file; by default the value of the version key.
     */
    @Nullable
    default String getVersion(RepoPath repoPath, Properties properties) {
        return getVersionKey().map(key -> AbstractMetadataProvider.valueForKey(properties, key)).orElse(null);
    }

    /**
     * The package id after {@code <type>://}; by default the package name.
     */
    @Nullable
    default String getPkgidSuffix(RepoPath repoPath, Properties properties) {
        return getName(properties, repoPath);
    }
}
