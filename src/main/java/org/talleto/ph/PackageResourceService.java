package org.talleto.ph;

import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.resource.PackageApiEndPoint;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.talleto.common.repo.PackageType;
import org.talleto.model.RepoConfig;

/**
 * Every result may be null. The implementation returns null instead of a result when the package
 * type, or the repository key for getPackageInfo, is not supported. It also returns null from
 * getVersionNativeReadme when the README can't be read, rather than throwing. Callers must
 * null-check each result, including the Response values. getVirtualAllowedRepos returns only the
 * AVAILABLE and SELECTED lists; other list types in the input are not carried over.
 */
public interface PackageResourceService {

    /**
     * Executes re-index operation for a supported package into Artifactory.
     * @param packageType The type of the package (e.g., Cargo, Maven) of the package.
     * @param repoKey The key of the local or remote repository where the package is hosted.
     * @return A {@link Response} object representing the result of the re-index operation, or {@code null}
     * if the package type is unsupported.
     * @throws PackageException If an error occurs during re-index operation for the given package.
     */
    Response reindex(@NonNull PackageType packageType,
                     @NonNull String repoKey, @Nullable Boolean async) throws PackageException;

    /**
     * Retrieves a subresource (such as metadata, versions, or file details) for a versioned package such as Gem, Vsix, Go, Cargo.
     *
     * @param packageType The type of the package (e.g., Cargo, Go) of the package.
     * @param version The specific version of the package to retrieve. It can be {@code null} for general requests.
     * @param repoKey The key of the local or remote repository where the package is hosted.
     * @return The requested subresource, or {@code null} if the package type is unsupported.
     * @throws PackageException If an error occurs during subresource retrieval.
     */
    @Nullable
    Object getVersionedSubResource(@NonNull PackageType packageType,
                                    String version, @NonNull String repoKey,
                                    HttpServletRequest request) throws PackageException;

    /**
     * Retrieves a subresource (such as metadata, versions, or file details) for a non-versioned package such as Vagrant,rubygems, npm.
     *
     * @param packageType The type of the package (e.g., Vagrant, npm) of the package.
     * @param context The context for subresource retrieval.
     * @return The requested subresource, or {@code null} if the package type is unsupported.
     * @throws PackageException If an error occurs during subresource retrieval.
     */
    @Nullable
    Object getNonVersionedSubResource(@NonNull PackageType packageType, @NonNull String context,
                                       HttpServletRequest request)
            throws PackageException;

    /**
     * Method to get specific package end point
     *
     * @param packageType The type of the package (e.g., Vagrant, Nuget) of the package.
     * @param endpoint    The name of the endpoint.
     * @param context     The context for subresource retrieval.
     * @return A {@link PackageApiEndPoint} object containing the requested subresource, or {@code null} if the package type is unsupported.
     * @throws PackageException If an error occurs during subresource retrieval.
     */
    @Nullable
    PackageApiEndPoint getPackageEndPoint(@NonNull PackageType packageType, @NonNull String endpoint,
                                          @NonNull String context, HttpServletRequest request)
            throws PackageException;

    /**
     * Retrieves package information.
     *
     * @param repoKey The key of the local or remote repository where the package is hosted.
     * @param path    The package identifier (e.g., name, version, or other unique identifiers).
     * @return A {@link Response} containing detailed information about the package.
     * @throws PackageException If the service encounters an issue during retrieval.
     */

    Response getPackageInfo(String repoKey, String path) throws PackageException;

    /**
     * Retrieves README of package
     *
     * @param type         The type of the package (e.g., Npm, Helm).
     * @param fullRepoPath The full repository path of the package.
     * @return A {@link Response} containing the README content.
     * @throws PackageException If the README can't be retrieved.
     */
    Response getVersionNativeReadme(String type, String fullRepoPath) throws PackageException;

    /**
     * Filters the lists of virtual allowed repositories
     *
     * @param repoConfig RepoConfig to which repos belong
     * @param repoLists  Lists of repos by list type
     * @return Processed lists of repos by list type
     */
    Map<RepoListType, List<String>> getVirtualAllowedRepos(RepoConfig repoConfig, Map<RepoListType,
            List<String>> repoLists);

}
