package org.talleto.ph;

import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.model.packagearchive.PackageArchive;
import com.jfrog.ph.acl.model.packagearchive.PackageArchiveQuery;
import com.jfrog.ph.acl.model.packagearchive.PackageArchivesResult;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.NonNull;

import org.talleto.common.repo.PackageType;

/**
 * package archive service, this is the service that handles all the package archiving logic (for ex. get package to
 * archive)
 */
public interface PackageArchiveService {

    /**
     * Indicates whether a given package type supports package archiving.
     *
     * @param packageType The type of the package
     * @return true if the package type can be archived, false otherwise
     */
    boolean isPackageArchivingSupported(@NonNull PackageType packageType);


    /**
     * Unless overridden, no package type is reported here. The empty set is immutable, so callers
     * must not add to it.
     */
    default Collection<PackageArchiveConfig> getAllSupportedPackages() {
        return Set.of();
    }

    /**
     * Retrieves a list of packages that need to be archived based on the provided criteria.
     *
     * @param query The criteria for package archiving
     * @return A list of packages to be archived
     * @throws PackageException If an error occurs during package retrieval
     */
    @Deprecated(since = "7.79.0", forRemoval = true)
    List<PackageArchive> getPackageToArchive(@NonNull PackageArchiveQuery query) throws PackageException;


    /**
     * Retrieves the package archive results based on the provided criteria.
     * @param query The criteria for package archiving
     * @return {@link PackageArchivesResult}
     * @throws PackageException If an error occurs during package retrieval
     */
    PackageArchivesResult getPackageToArchiveResult(@NonNull PackageArchiveQuery query) throws PackageException;

    /**
     * Returns the count of packages that need to be archived based on the provided criteria.
     *
     * @param query The criteria for package archiving
     * @return The number of packages that match the criteria
     * @throws PackageException If an error occurs during package counting
     */
    default int getPackagesCountToArchive(@NonNull PackageArchiveQuery query) throws PackageException {
        // A null query fails here with NullPointerException. Any other query yields 0, so an
        // implementation that does not override this reports nothing to archive.
        Objects.requireNonNull(query, "query is marked non-null but is null");
        return 0;
    }

    /**
     * Unless overridden, every query passes, null included, and PackageException is never thrown.
     */
    default boolean validateQuery(PackageArchiveQuery query) throws PackageException {
        return true;
    }

    /**
     * Retrieves a specific package version based on the provided parameters.
     *
     * @param packageType The type of the package (NPM, PyPI, NuGet, etc.)
     * @param packageRepoName The name of the repository
     * @param packageName The name of the package
     * @param packageVersion The version of the package
     * @return The PackageArchive object representing the requested package version
     * @throws PackageException If an error occurs during package retrieval
     */
    @NonNull
    PackageArchive getPackageVersion(@NonNull String packageType, @NonNull String packageRepoName, @NonNull String packageName, @NonNull String packageVersion) throws PackageException;
}
