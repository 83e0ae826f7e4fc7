package org.talleto.repo.local;

import jakarta.annotation.Nonnull;

import java.util.Set;

import lombok.NonNull;

import org.talleto.descriptor.repo.RepoType;

/**
 * Implementations decide per repo type which paths count as locally generated. The two defaults
 * keep every property and return its values unchanged when mirroring.
 */
public interface IsLocalGenerated {

    /**
     * Is the specified path local generated
     *
     * @param repoType RepoType of the locally generated repository
     * @param repoKey  Local repository key
     * @param path     Path to the artifact
     */
    boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path);

    /**
     * Check if a property should be excluded from mirroring based on repository type
     *
     * @param repoType The repository type
     * @param propertyKey The property key to check
     * @return true if the property should be excluded from mirroring
     */
    default boolean shouldExcludePropertyFromMirroring(@Nonnull RepoType repoType, @Nonnull String propertyKey) {
        return false;
    }

    /**
     * Optionally tweak property values before mirroring.
     * Default implementation returns the values unchanged.
     *
     * @param propertyKey Property key being mirrored
     * @param propValues  Original values
     * @param repoType    Repo type
     * @return Values to mirror
     */
    default Set<String> excludePropertyValueFromMirroring(@NonNull String propertyKey,
                                                          @NonNull Set<String> propValues,
                                                          RepoType repoType) {
        // Returns the given set itself, not a new set.
        return propValues;
    }
}
