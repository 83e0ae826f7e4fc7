package org.talleto.repo.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import jakarta.annotation.Nullable;

import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.common.status.StatusHolder;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.RepoResource;
import org.talleto.md.Properties;
import org.talleto.model.FederatedRepoConfig;
import org.talleto.model.RealRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RealRepo;
import org.talleto.repo.ReferencedConfigChange;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.SaveResourceContext;
import org.talleto.repo.StoringRepo;
import org.talleto.repo.federated.FederatedRepo;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.ResourceStreamHandle;

/**
 * The repository service as the server's own code sees it: the live repository instances built
 * from the repository configs, config changes, and every storage operation on items (deploy, save,
 * read, move, copy, delete).
 */
public interface InternalRepositoryService extends RepositoryService {

    // ---- live repositories (null for unknown keys or other types)

    @Nullable
    Repo<?, ?> repositoryByKey(String repoKey);

    @Nullable
    RemoteRepo<?, ?> remoteRepositoryByKey(String repoKey);

    @Nullable
    VirtualRepo virtualRepositoryByKey(String repoKey);

    @Nullable
    FederatedRepo federatedRepositoryByKey(String repoKey);

    @Nullable
    LocalRepo<?, ?> localOrFederatedRepositoryByKey(String repoKey);

    /**
     * @return the local, federated or remote-cache repository of the key
     */
    @Nullable
    LocalRepo<?, ?> localFederatedOrCachedRepositoryByKey(String repoKey);

    /**
     * @return the repository that stores items under the key: local, federated, cache, or the
     * cache of a virtual repository
     */
    @Nullable
    StoringRepo<?, ?> storingRepositoryByKey(String repoKey);

    /**
     * @return the local, federated or cache repository holding the path
     */
    @Nullable
    LocalRepo<?, ?> getLocalRepository(RepoPath repoPath);

    /**
     * @return every local, federated and remote repository
     */
    List<RealRepo<?, ?>> getLocalFederatedAndRemoteRepositories();

    List<VirtualRepo> getVirtualRepositories();

    /**
     * @return the descriptors of the virtual repositories that include the repository (directly or
     * through nested virtual repositories)
     */
    List<VirtualRepoDescriptor> getVirtualReposContainingRepo(RepoDescriptor repoDescriptor);

    boolean isVirtualRepoExist(String repoKey);

    boolean isPipeInfoRepository(String repoKey);

    /**
     * @return true when a repository of that package type has the key
     */
    boolean existsByPackageType(RepoType packageType, String repoKey);

    /**
     * @return the key of the repository that deployments to the virtual repository go to
     */
    String getDefaultDeploymentRepoKey(String virtualRepoKey);

    /**
     * @return the keys with every cache repository key ("x-cache") replaced by its remote key ("x")
     */
    Set<String> convertCachedRepoKeysToRemote(Set<String> repoKeys);

    // ---- configs

    @Nullable
    RepoConfig getRepositoryConfigByKey(String repoKey);

    @Nullable
    RealRepoConfig getRealRepoConfigByKey(String repoKey);

    List<RemoteRepoConfig> getRemoteRepoConfigs();

    List<FederatedRepoConfig> getFederatedRepoConfigs();

    /**
     * @return the configs of local and federated repositories, without the system info
     * repositories
     */
    List<RealRepoConfig> getLocalAndFederatedRepoConfigsExcludingInfoRepos();

    /**
     * Saves a changed config of an existing repository (through the config interceptors) and
     * rebuilds its live repository.
     */
    void updateRepoConfig(RepoConfig repoConfig);

    /**
     * Creates or replaces many configs at once.
     *
     * @param reload whether the live repositories are rebuilt afterwards
     */
    void bulkUpsertRepoConfigs(List<? extends RepoConfig> repoConfigs, boolean reload);

    /**
     * Rebuilds the live repositories whose configs use a changed shared config (proxy, layout,
     * key pair, property set).
     */
    void reloadOnReferencedConfigChange(List<ReferencedConfigChange> changes);

    /**
     * Removes the repository with its content and config.
     */
    BasicStatusHolder removeRepository(String repoKey);

    // ---- items

    boolean exists(RepoPath repoPath);

    /**
     * @return true when the path is allowed in its repository (include/exclude patterns and
     * layout)
     */
    boolean isRepoPathAccepted(RepoPath repoPath);

    /**
     * @throws org.talleto.api.repo.exception.ItemNotFoundRuntimeException when nothing is stored at the path
     * @throws org.talleto.api.repo.exception.FileExpectedException        when a folder is stored there
     */
    FileInfo getFileInfo(RepoPath repoPath);

    /**
     * @return the direct children of the folder; the caller closes the stream
     */
    Stream<ItemInfo> getChildrenStream(RepoPath folderPath);

    /**
     * @return the paths of the list that hold an item
     */
    List<RepoPath> getExistingItems(List<RepoPath> repoPaths);

    /**
     * @return true when the repository still holds stored items (besides its root)
     */
    boolean containsRealContent(String repoKey);

    /**
     * Opens the content of the stored file.
     */
    ResourceStreamHandle getResourceStreamHandle(RepoPath repoPath);

    /**
     * Opens the content of a resource the repository resolved for a request (downloading it first
     * for remote repositories).
     */
    ResourceStreamHandle getResourceStreamHandle(InternalRequestContext requestContext, Repo<?, ?> repo,
            RepoResource resource) throws IOException, RepoRejectException;

    /**
     * Deploys the stream to the path with the deploy permission checks and hooks.
     */
    StatusHolder deploy(RepoPath repoPath, InputStream inputStream);

    /**
     * Stores the stream at the path as the system, without the deploy checks.
     */
    void saveFileInternal(RepoPath repoPath, InputStream inputStream) throws RepoRejectException, IOException;

    /**
     * Stores a resource in a storing repository.
     *
     * @return the stored resource
     */
    RepoResource saveResource(StoringRepo<?, ?> repo, SaveResourceContext context) throws IOException, RepoRejectException;

    /**
     * Deletes the item at the path.
     *
     * @param calcMavenMetadata whether Maven metadata of the parent is recalculated
     * @param pruneEmptyFolders whether parent folders left empty are deleted too
     */
    BasicStatusHolder undeploy(RepoPath repoPath, boolean calcMavenMetadata, boolean pruneEmptyFolders);

    /**
     * Deletes a file from the cache of a virtual repository.
     */
    void zapFileFromVirtual(RepoPath repoPath);

    /**
     * Deletes every item of the repository.
     *
     * @param deleteOnlyContent whether the repository root is kept
     */
    void deleteRepositoryContent(String repoKey, BasicStatusHolder statusHolder, boolean deleteOnlyContent);

    /**
     * Deletes items of the repository left behind by an earlier content delete.
     */
    void deleteOrphanNodes(String repoKey, BasicStatusHolder statusHolder, boolean deleteOnlyContent);

    /**
     * Moves an item (a folder with its content).
     *
     * @param unixStyleBehavior whether moving onto an existing folder moves into it
     */
    MoveMultiStatusHolder move(RepoPath fromRepoPath, RepoPath targetRepoPath, boolean dryRun,
            boolean suppressLayouts, boolean failFast, boolean unixStyleBehavior);

    /**
     * Moves many items into the root of another local repository, keeping their paths.
     *
     * @param properties properties added to the moved items, null for none
     */
    MoveMultiStatusHolder move(Set<RepoPath> pathsToMove, String targetLocalRepoKey, @Nullable Properties properties,
            boolean dryRun, boolean failFast);

    /**
     * Copies an item (a folder with its content).
     */
    MoveMultiStatusHolder copy(RepoPath fromRepoPath, RepoPath targetRepoPath, boolean dryRun,
            boolean suppressLayouts, boolean failFast);

    /**
     * Copies an item into a cache repository (remote or virtual cache).
     *
     * @param unixStyleBehavior whether copying onto an existing folder copies into it
     * @param addProperties     properties added to the copied items, null for none
     * @param overwrite         whether existing target files are replaced
     */
    MoveMultiStatusHolder copyToCache(RepoPath fromRepoPath, RepoPath targetRepoPath, boolean dryRun,
            boolean suppressLayouts, boolean failFast, boolean unixStyleBehavior, @Nullable Properties addProperties,
            boolean overwrite);
}
