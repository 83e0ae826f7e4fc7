package org.talleto.ph;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import org.talleto.common.repo.RepoType;
import org.talleto.model.RepoConfig;

/**
 * Per-package-type rules for artifacts, re-indexing, virtual aggregation and smart URL prefixes.
 */
public interface PackageSpecification {

    /**
     * Checks if the artifact is packaged.
     *
     * @param repoKey The key of the repository.
     * @param path    The path of the artifact.
     * @return True if the artifact is packaged; false otherwise.
     */
    boolean isPackageArtifact(@Nonnull String repoKey, @Nonnull String path);

    /**
     * Checks if re-index is supported for the given repository type and package type.
     *
     * @param repoType the type of the repository
     * @param packageType the type of the package
     * @return true if re-index is supported, false otherwise
     */
    boolean hasReindex(org.talleto.common.repo.RepoType repoType,
        org.talleto.descriptor.repo.RepoType packageType);

    /**
     * Checks if path re-index is supported for the given package type.
     *
     * @param packageType the type of the package
     * @return true if path re-index is supported, false otherwise
     */
    boolean hasPathReindex(org.talleto.descriptor.repo.RepoType packageType);

    /**
     * Checks if the artifact is viewable.
     *
     * @param repoKey The key of the repository.
     * @param path    The path of the artifact.
     * @param repoPkgType The package type of the repository.
     * @return True if the artifact is viewable; false otherwise.
     */
    boolean isViewable(@Nonnull String repoKey, @Nonnull String path, org.talleto.descriptor.repo.RepoType repoPkgType);

    /**
     * Checks if the artifact is packaged.
     *
     * @param repoKey The key of the repository.
     * @param path    The path of the artifact.
     * @param repoType The type of the repository.
     * @return True if the artifact is packaged; false otherwise.
     */
    boolean isPackageArtifact(@Nonnull String repoKey, @Nonnull String path, @Nonnull org.talleto.descriptor.repo.RepoType repoType);

    /**
     * Tells whether a virtual repository of type pack may aggregate a repository of type repoType.
     */
    boolean isVirtualCanContainRepoWithType(org.talleto.descriptor.repo.RepoType pack, org.talleto.descriptor.repo.RepoType repoType);

    /**
     * Null means no migration decision applies to this repository; true or false is a decision.
     */
    @Nullable
    Boolean hasMigrationAction(@Nonnull RepoConfig repoConfig);

    /**
     * Null when the type has no smart URL prefix.
     */
    @Nullable
    String getPrefixForSmartUrl(org.talleto.descriptor.repo.RepoType type);
}
