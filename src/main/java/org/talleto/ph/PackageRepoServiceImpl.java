package org.talleto.ph;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Multimap;
import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.exception.PackageNotFoundException;
import com.jfrog.ph.acl.exception.PackageRepoNotFoundException;
import com.jfrog.ph.acl.service.PackageRepoService;
import com.jfrog.ph.acl.virtual.resolution.PackageRepo;
import com.jfrog.ph.acl.virtual.resolution.PackageRequestContext;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.events.EventLogHintManager;
import org.talleto.api.properties.PropertiesService;
import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoInfo;
import org.talleto.common.repo.RepoType;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.event.EventHintType;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.model.LocalConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.federated.FederatedRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.repo.virtual.VirtualRepositoriesResolver;
import org.talleto.util.DoesNotExistException;

/**
 * Provides API that allows package handler to interact with artifactory.
 */
@Slf4j
public class PackageRepoServiceImpl implements PackageRepoService {
    public static final String DOES_NOT_EXIST = " doesn't exist";
    private final InternalRepositoryService repositoryService;
    private final PropertiesService propertiesService;

    /**
     * Constructor.
     *
     * @param repositoryService Repository service.
     */
    public PackageRepoServiceImpl(InternalRepositoryService repositoryService,
                                  PropertiesService propertiesService) {
        this.repositoryService = repositoryService;
        this.propertiesService = propertiesService;
    }

    /**
     * Checks if repository is of type virtual.
     *
     * @param repoKey Repo key to apply validation to.
     * @return True is repository is virtual and false otherwise.
     */
    public boolean isVirtual(String repoKey) {
        return repositoryService.virtualRepositoryByKey(repoKey) != null;
    }

    /**
     * Checks if repository is of type remote.
     *
     * @param repoKey Repo key to apply validation to.
     * @return True is repository is remote and false otherwise.
     */
    @Override
    public boolean isRemote(String repoKey) {
        return repositoryService.remoteRepositoryByKey(repoKey) != null;
    }

    /**
     * Checks if repository is of type local or federated.
     *
     * @param repoKey Repo key to apply validation to.
     * @return True is repository is local/federated and false otherwise.
     */
    public boolean isLocal(String repoKey) {
        return repositoryService.localOrFederatedRepositoryByKey(repoKey) != null;
    }

    /**
     * Moves path from source repository to target repository.
     *
     * @param sourceRepoKey Source repo in which path is located.
     * @param targetRepoKey Target to which path should be moved to.
     * @param sourcePath    Moved path.
     * @param targetPath    Target path to which the source path should be moved to.
     * @throws PackageException Failed to move with internal error.
     */
    public void move(String sourceRepoKey, String targetRepoKey,
                     String sourcePath, String targetPath) throws PackageException {
        RepoPath source = RepoPathFactory.create(sourceRepoKey, sourcePath);
        RepoPath target = RepoPathFactory.create(targetRepoKey, targetPath);
        try {
            // Every failure is mapped to a 500 PackageException whose detail is the original
            // exception message.
            repositoryService.move(source, target, false, true, true, false);
        } catch (Exception e) {
            log.error("Failed to execute move", e);
            throw new PackageException(500, "Internal error", e.getMessage(),
                    e);
        }
    }

    /**
     * Copies path from source repository to target repository.
     *
     * @param sourceRepoKey Source repo in which path is located.
     * @param targetRepoKey Target to which path should be copied to.
     * @param sourcePath    Copied path.
     * @param targetPath    Target path to which the source path should be copied to.
     * @throws PackageException Failed to copy with internal error.
     */
    public void copy(@NonNull String sourceRepoKey, @NonNull String targetRepoKey,
                     @NonNull String sourcePath, @NonNull String targetPath) throws PackageException {
        RepoPath source = RepoPathFactory.create(sourceRepoKey, sourcePath);
        RepoPath target = RepoPathFactory.create(targetRepoKey, targetPath);
        try {
            // Every failure is mapped to a 500 PackageException whose detail is the original
            // exception message.
            repositoryService.copy(source, target, false,
                    true, true);
        } catch (Exception e) {
            log.error("Failed to execute copy", e);
            throw new PackageException(500, "Internal error", e.getMessage(),
                    e);
        }
    }

    /**
     * Copies path from source repository to a cache repository.
     *
     * @param sourceRepoKey Source repo in which path is located.
     * @param targetRepoKey Target to which path should be copied to.
     * @param sourcePath    Copied path.
     * @param targetPath    Target path to which the source path should be copied to.
     * @throws PackageException Failed to copy with internal error.
     */
    public void copyToCache(@NonNull String sourceRepoKey, @NonNull String targetRepoKey,
                            @NonNull String sourcePath, @NonNull String targetPath) throws PackageException {
        RepoPath source = RepoPathFactory.create(sourceRepoKey, sourcePath);
        RepoPath target = RepoPathFactory.create(targetRepoKey, targetPath);
        try {
            repositoryService.copyToCache(source, target, false,
                    true, true, false, null, true);
        } catch (Exception e) {
            // The error log carries only the message. The full stack trace is written only at
            // debug level.
            log.error("Failed to execute copy from {}:{} to {}:{} message: {}", sourceRepoKey,
                    sourcePath, targetRepoKey, targetPath, e.getMessage());
            log.debug("Failed to execute copy from {}:{} to {}:{}", sourceRepoKey,
                    sourcePath, targetRepoKey, targetPath, e);
            throw new PackageException(500, "Internal error", e.getMessage(),
                    e);
        }
    }

    /**
     * Get the repository type by repository key.
     *
     * @param repoKey Repository key from which the type should be extracted.
     * @return Repo type or exception otherwise.
     */
    @Override
    @NonNull
    public RepoInfo getRepoInfo(String repoKey) throws PackageException {
        RepoConfig repoConfig = repositoryService.getRepositoryConfigByKey(repoKey);
        if (repoConfig != null) {
            // LocalConfig is tested first, so a local config is classed LOCAL before the isReal
            // check. Any other real config is classed REMOTE, and everything else falls through to
            // VIRTUAL.
            if (repoConfig instanceof LocalConfig) {
                return new RepoInfo(RepoType.LOCAL, PackageRepoTypeMapper.packageType(repoConfig));
            } else if (repoConfig.isReal()) {
                return new RepoInfo(RepoType.REMOTE, PackageRepoTypeMapper.packageType(repoConfig));
            } else {
                return new RepoInfo(RepoType.VIRTUAL, PackageRepoTypeMapper.packageType(repoConfig));
            }
        } else {
            String msg = String.format("Couldn't find repo info for repo:%s", repoKey);
            throw new PackageRepoNotFoundException(msg);
        }
    }

    @Nullable
    @Override
    public PackageType getPackageType(String repoKey) {
        // get the repo in that priority order (VIRTUAL is fallback)
        Repo<?, ?> repo = getRepo(repoKey);
        // Null is returned when no repository of any kind matches the key.
        if (repo != null) {
            return PackageRepoTypeMapper.packageType(repo.getRepoConfig());
        }

        return null;
    }

    @Nullable
    private Repo<?, ?> getRepo(String repoKey) {
        // Lookup priority is local or federated, then remote, then virtual. A key matching more
        // than one kind resolves to the first match. Null means the key is unknown.
        Repo<?, ?> repo;
        repo = repositoryService.localOrFederatedRepositoryByKey(repoKey);
        if (repo == null) {
            repo = repositoryService.remoteRepositoryByKey(repoKey);
            if (repo == null) {
                repo = repositoryService.virtualRepositoryByKey(repoKey);
            }
        }
        return repo;
    }

    /**
     * Sets the given properties on the target path. Existing values of the given keys are replaced, other
     * existing properties are kept.
     *
     * @param repoKey    Target repository key.
     * @param path       Target path.
     * @param properties Properties for set
     * @throws PackageException Failed to set item properties
     */
    public void setAttributes(String repoKey, String path, Multimap<String, String> properties)
            throws PackageException {
        // Properties set through this overload are always marked internal.
        this.setAttributes(repoKey, path, properties, true);
    }

    public void setAttributes(String repoKey, String path, Multimap<String, String> properties,
                              boolean isInternalAttribute) throws PackageException {
        LocalRepo<?, ?> localRepo = getLocalRepoForPropertiesOperation(repoKey, "Cannot set properties on " +
                "repository " + repoKey);
        if (localRepo == null) {
            return;
        }
        RepoPath repoPath = RepoPathFactory.create(localRepo.getKey(), path);

        // Evaluate the final set of properties
        Properties finalExistingProperties = propertiesService.getProperties(repoPath);
        // Each given key replaces all of its existing values, and keys not mentioned are kept. For
        // example, existing {a:[1,2], b:[3]} with given {a:[4]} becomes {a:[4], b:[3]}. A null
        // collection for a key removes that key entirely.
        properties.asMap().forEach((key, collection) -> {
            finalExistingProperties.removeAll(key); // Don't add duplicate props
            if (collection != null) {
                finalExistingProperties.putAll(key, collection);
            }
        });

        // Finally set the properties
        propertiesService.setProperties(repoPath, finalExistingProperties, isInternalAttribute);
    }

    @Override
    public void addAttribute(String repoKey, String path, String key, Set<String> valuesToAdd) throws PackageException {
        // Values added through this overload are always marked internal.
        this.addAttribute(repoKey, path, key, valuesToAdd, true);
    }

    public void addAttribute(String repoKey, String path,
                             String key, Set<String> valuesToAdd, boolean isInternalAttribute) throws PackageException {
        LocalRepo<?, ?> localRepo = getLocalRepoForPropertiesOperation(repoKey, "Cannot add values for property " +
                key + " on repository " + repoKey);
        if (localRepo == null) {
            return;
        }
        propertiesService.addProperties(RepoPathFactory.create(localRepo.getKey(), path), key, valuesToAdd, isInternalAttribute);
    }

    public void addAttributeWithMirroringExclusionHandling(String repoKey, String path,
                                                           String key, String valueToExclude, Set<String> valuesToAdd, boolean allowReplication) throws PackageException {
        // The hint is put before the property change so it is already present when that change is
        // recorded. It is removed only if addAttribute throws PackageException. On success, or on
        // any other exception, the hint is left in place.
        handleMirroringExclusion(key, valueToExclude, allowReplication, false);
        try {
            addAttribute(repoKey, path, key, valuesToAdd);
        } catch (PackageException e) {
            handleMirroringExclusion(key, valueToExclude, allowReplication, true);
            throw e;
        }
    }

    @NonNull
    public Map<String, Collection<String>> getAttributes(String repoKey, String path) throws PackageNotFoundException {
        LocalRepo<?, ?> localRepo = getLocalRepoForPropertiesOperation(repoKey, "Cannot read properties on " +
                "repository " + repoKey);
        if (localRepo == null) {
            // An empty map is returned for remote keys, where property reading is skipped.
            return Map.of();
        }

        RepoPath repoPath = RepoPathFactory.create(localRepo.getKey(), path);
        Properties properties = propertiesService.getProperties(repoPath);
        return properties.asMap();
    }

    /**
     * Removes property values from the target path.
     *
     * @param repoKey      Target repository key.
     * @param path         Target path.
     * @param propKey      Property key.
     * @param valuesToRemove Property values to delete. If it's null then all property values with propKey will be deleted
     * @throws PackageException Failed to delete item properties
     */
    public void removeAttributes(String repoKey, String path, String propKey,
                                 @Nullable Set<String> valuesToRemove) throws PackageException {
        // Removal through this overload always passes isInternalAttribute as true.
        this.removeAttributes(repoKey, path, propKey, valuesToRemove, true);
    }

    public void removeAttributes(String repoKey, String path, String propKey,
                                 @Nullable Set<String> valuesToRemove, boolean isInternalAttribute) throws PackageException {
        LocalRepo<?, ?> localRepo = getLocalRepoForPropertiesOperation(repoKey, "Cannot remove properties from " +
                "repository " + repoKey);
        if (localRepo == null) {
            return;
        }
        RepoPath repoPath = RepoPathFactory.create(localRepo.getKey(), path);
        // A null set deletes the whole property without using isInternalAttribute. A non-null set
        // removes only the listed values and passes the flag on.
        if (valuesToRemove == null) {
            propertiesService.deleteProperty(repoPath, propKey);
        } else {
            propertiesService.removePropertyValues(repoPath, propKey, valuesToRemove, isInternalAttribute);
        }
    }

    public void removeAttributeWithMirroringExclusionHandling(String repoKey, String path, String key,
                                                              String valueToExclude, Set<String> valuesToRemove, boolean allowReplication) throws PackageException {
        // Same ordering as the add variant. The hint is registered first and withdrawn only when
        // removeAttributes throws PackageException, and the exception is then rethrown unchanged.
        handleMirroringExclusion(key, valueToExclude, allowReplication, false);
        try {
            removeAttributes(repoKey, path, key, valuesToRemove);
        } catch (PackageException e) {
            handleMirroringExclusion(key, valueToExclude, allowReplication, true);
            throw e;
        }
    }

    /**
     * Adds or removes an event log hint keyed by the EventHintType chosen from allowReplication.
     * The hint is "key.valueToExclude", for example key "dist-tag" and value "latest" give
     * "dist-tag.latest". The full prefixed event name is only logged. Removal passes just the
     * type, so it drops whatever hint is held for that type, not a specific suffix.
     */
    private void handleMirroringExclusion(String key, String valueToExclude,
                                          boolean allowReplication, boolean isRemove) {
        EventHintType type = allowReplication ? EventHintType.ReplicationAllowed : EventHintType.FederatedReplication;
        String hintSuffix = "%s.%s".formatted(key, valueToExclude);
        String eventName = "%s%s".formatted(type.getPrefix(), hintSuffix);
        if (isRemove) {
            log.debug("Removing event hint to handle replicate dist-tag latest with EventHintType: {}", eventName);
            EventLogHintManager.remove(type);
        } else {
            log.debug("Adding event hint to handle replicate dist-tag latest with EventHintType: {}", eventName);
            EventLogHintManager.put(type, hintSuffix);
        }
    }

    /**
     * Checks if item exist on local repository.
     *
     * @param repoKey Repo key on which search should be performed.
     * @param path    Search path within the received repository.
     * @return True if item exist using the given repository and path as criteria.
     */
    @Override
    public boolean existLocally(String repoKey, String path) {
        // For a virtual key the check goes to the virtual repository's own itemExists. Every other
        // key is checked through the repository service by its repo path.
        VirtualRepo virtualRepo = repositoryService.virtualRepositoryByKey(repoKey);
        boolean exists;
        if (virtualRepo != null) {
            exists = virtualRepo.itemExists(path);
        } else {
            exists = repositoryService.exists(RepoPathFactory.create(repoKey, path));
        }
        return exists;
    }

    /**
     * Undeploy artifact.
     *
     * @param repoKey Repo from which artifact should be undeployed.
     * @param path    Artifact path.
     */
    @Override
    public void undeployArtifact(String repoKey, String path) {
        repositoryService.undeploy(RepoPathFactory.create(repoKey, path));
    }

    /**
     * Undeploy artifact, optionally pruning empty folders.
     *
     * @param repoKey Repo from which artifact should be undeployed.
     * @param path    Artifact path.
     */
    public void undeployArtifact(String repoKey, String path, boolean pruneEmptyFolders) {
        repositoryService.undeploy(RepoPathFactory.create(repoKey, path), true, pruneEmptyFolders);
    }

    public void undeployArtifactsAtomically(String repoKey, Set<String> paths) throws PackageException {
        Set<RepoPath> sourceRepoPaths = paths.stream()
                .map(p -> RepoPathFactory.create(repoKey, p))
                .collect(Collectors.toSet());
        try {
            // All paths go to "auto-trashcan" in a single move call instead of being undeployed
            // one by one. Paths are collected into a set, so duplicates collapse. Any failure is
            // reported as a 500 PackageException.
            repositoryService.move(sourceRepoPaths, "auto-trashcan", null, false, false);
        } catch (Exception e) {
            log.error("Failed to execute undeploy", e);
            throw new PackageException(500, "Internal error", e.getMessage(),
                    e);
        }
    }

    /**
     * Get list of valid repositories from the current virtual repository.
     *
     * @return List of valid repositories.
     */
    @SuppressWarnings("unchecked")
    public List<? extends PackageRepo> getSubRepositories(PackageRequestContext requestContext,
                                                          boolean filterCacheRepositoriesDuplication) throws PackageException {
        VirtualRepo virtualRepo = repositoryService.virtualRepositoryByKey(requestContext.getRepoKey());
        if (virtualRepo != null) {
            VirtualRepositoriesResolver resolver = virtualRepo.getVirtualRepositoriesResolver();
            RepoPath repoPath = RepoPathFactory.create(requestContext.getRepoKey(), requestContext.getPath());
            // Case-insensitive map so the origin headers are found whatever casing the client
            // sent.
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            headers.putAll(requestContext.getRequestHeaders());
            // Either header marks the request as coming from another Artifactory instance, and the
            // resolver receives that when assembling the search list.
            boolean isFromAnotherArtifactory = headers.get("X-Artifactory-Originated") != null ||
                    headers.get("Origin-Artifactory") != null;
            List<RealRepo<?, ?>> res = resolver.assembleSearchRepositoriesList(repoPath, isFromAnotherArtifactory);
            // Cache repositories are dropped only when the filter flag is set and at least one
            // non-local repository is in the list. A list of only local repositories is returned
            // unchanged.
            if (filterCacheRepositoriesDuplication && res.stream().anyMatch(realRepo -> !realRepo.isLocal())) {
                res = res.stream().filter(realRepo -> !realRepo.isCache()).collect(Collectors.toList());
            }
            return res;
        } else {
            throw new PackageRepoNotFoundException("Virtual repo with name:" + requestContext.getRepoKey() +
                    DOES_NOT_EXIST);
        }
    }

    /**
     * Get Default Deployment Repo Key.
     *
     * @return The default deployment repo key of a virtual repo, or the given key otherwise.
     */
    public String getDefaultDeploymentRepoKey(String repoKey) throws PackageException {
        try {
            // Any key that is not a virtual repository, including one that does not exist at all,
            // is returned as is. DoesNotExistException from the lookup surfaces as
            // PackageNotFoundException.
            if (!repositoryService.isVirtualRepoExist(repoKey)) {
                // Not a virtual repo, so it is its own deployment target.
                return repoKey;
            }
            return repositoryService.getDefaultDeploymentRepoKey(repoKey);
        } catch (DoesNotExistException e) {
            throw new PackageNotFoundException(e.getMessage(), e);
        }
    }

    public void undeployVirtualMetadataCache(String localRepoKey, String virtualRepoMetadataRoot) {
        log.info("Triggering virtual metadata cache eviction for local repository '{}' for path '{}'",
                localRepoKey, virtualRepoMetadataRoot);
        // A failure to list the containing virtual repositories is logged and swallowed, so
        // eviction never throws from here. Each virtual repository is evicted only if the path
        // exists in it.
        try {
            getVirtualReposContainingRepo(localRepoKey).forEach(repo ->
                    evictVirtualCache(repo.getKey(), virtualRepoMetadataRoot));
        } catch (PackageException pe) {
            log.error("Failed to retrieve virtual repositories list containing repo '{}' with an error: {}",
                    localRepoKey, pe.getPublicReason());
        }
    }

    public void zapVirtualMetadataCache(String localRepoKey, String path) {
        log.info("Triggering virtual metadata cache zap (expire) for local repository '{}' for path '{}'", localRepoKey, path);
        // Same error handling as eviction. Listing failures are logged and not rethrown.
        try {
            getVirtualReposContainingRepo(localRepoKey).forEach(repo ->
                    zapVirtualCache(repo.getKey(), path));
        } catch (PackageException pe) {
            log.error("Failed to retrieve virtual repositories list containing repo '{}' with an error: {}",
                    localRepoKey, pe.getPublicReason());
        }
    }

    @Override
    public String getRemoteRepoBaseUrl(String remoteRepoKey) throws PackageException {
        RemoteRepo<?, ?> remoteRepo = repositoryService.remoteRepositoryByKey(remoteRepoKey);
        if (remoteRepo == null) {
            var message = "Remote repo " + remoteRepoKey + " does not exist";
            throw new PackageRepoNotFoundException(message);
        }
        return remoteRepo.getUrl();
    }

    @Override
    public List<PackageRepo> getAllReposByType(@NonNull PackageType packageType, @NonNull RepoType repoType) {
        Stream<? extends Repo> reposStream;
        // LOCAL and REMOTE share one source list. Cache repositories are always excluded, local
        // ones are kept only for LOCAL, and non-local ones only for REMOTE. Any other repo type
        // yields an empty list.
        switch (repoType) {
            case LOCAL:
            case REMOTE:
                // in case of Remote and Local type we need to exclude cache remote repositories
                reposStream = repositoryService.getLocalFederatedAndRemoteRepositories().stream()
                        .filter(repo -> !repo.isCache() &&
                                (repo.isLocal() && repoType.isLocal() || !repo.isLocal() && repoType.isRemote()));
                break;
            case VIRTUAL:
                // get all virtual repositories
                reposStream = repositoryService.getVirtualRepositories().stream();
                break;
            default:
                reposStream = Stream.empty();
                break;
        }
        // filter by packageType
        return reposStream.filter(repo -> packageType.equals(PackageRepoTypeMapper.packageType(repo.getDescriptor().getType())))
                .collect(Collectors.toList());
    }

    /**
     * Rejects with status 400 when the key is not a remote repository, when it does not store
     * artifacts locally, or when it has no local cache repository.
     */
    public void removeFromRemoteRepoCaches(String repoKey, String path, boolean removeSubPaths) throws PackageException {
        RemoteRepo<?, ?> repo = getRemoteWithCacheRepo(repoKey);
        if (repo == null) {
            final String message = String.format(
                    "Remove path %s from caches must be with remote repo with cache, %s is not remote repo or not have cache",
                    path, repoKey);
            throw new PackageException(400, message, message);
        }
        repo.removeFromCaches(path, removeSubPaths);
    }

    /**
     * Validates if a certain repository is a remote and has local cache.
     *
     * @param remoteRepoKey Remote repository key.
     * @return A not null remote repo in case the repository with the given key exists, is a remote repository and
     * store locally is enabled.
     */
    @Nullable
    private RemoteRepo<?, ?> getRemoteWithCacheRepo(@NonNull String remoteRepoKey) {
        RemoteRepo<?, ?> remoteRepo = repositoryService.remoteRepositoryByKey(Objects.requireNonNull(remoteRepoKey));
        if (isRemoteWithCacheRepo(remoteRepo)) {
            return remoteRepo;
        }
        return null;
    }

    /**
     * All three conditions must hold: the repository exists, stores artifacts locally, and has a
     * local cache repository.
     */
    private boolean isRemoteWithCacheRepo(RemoteRepo<?, ?> remoteRepo) {
        return remoteRepo != null && remoteRepo.isStoreArtifactsLocally() &&
                remoteRepo.getLocalCacheRepo() != null;
    }

    private void evictVirtualCache(String virtualKey, String metadataPath) {
        if (existLocally(virtualKey, metadataPath)) {
            log.debug("Evicting virtual cache at {}:{}", virtualKey, metadataPath);
            undeployArtifact(virtualKey, metadataPath);
        }
    }

    private void zapVirtualCache(String virtualKey, String metadataRoot) {
        if (!existLocally(virtualKey, metadataRoot)) {
            log.debug("No virtual cache to zap at {}:{}", virtualKey, metadataRoot);
            return;
        }

        RepoPath rootPath = RepoPathFactory.create(virtualKey, metadataRoot);
        // Only direct children are visited. Files are zapped and folders are skipped without
        // recursing into them.
        List<ItemInfo> children = repositoryService.getChildrenStream(rootPath).toList();

        int zapped = 0;
        for (ItemInfo child : children) {
            if (!child.isFolder()) {
                repositoryService.zapFileFromVirtual(child.getRepoPath());
                zapped++;
            }
        }

        // Finding children but zapping none, for example when the root holds only folders, is
        // logged as a warning.
        if (zapped == 0) {
            log.warn("No virtual cache metadata files were zapped at {}:{} (found {} children)",
                    virtualKey, metadataRoot, children.size());
        } else {
            log.debug("Zapped {} virtual cache metadata file(s) at {}:{}",
                    zapped, virtualKey, metadataRoot);
        }
    }

    @VisibleForTesting
    List<PackageRepo> getVirtualReposContainingRepo(String repoKey) throws PackageException {
        RepoDescriptor repoDescriptor = repositoryService.repoDescriptorByKey(repoKey);
        // An unknown key is rejected before the virtual repository lookup runs.
        if (repoDescriptor == null) {
            throw new PackageRepoNotFoundException("Repo with name:" + repoKey + DOES_NOT_EXIST);
        }
        try {
            // Only virtual repositories whose type equals the given repository's type are kept,
            // and each is then looked up again by key. The raw List cast bridges the repository
            // type to PackageRepo. Any failure during lookup becomes PackageNotFoundException.
            return (List) repositoryService.getVirtualReposContainingRepo(repoDescriptor)
                    .stream()
                    .filter(virtualDescriptor -> repoDescriptor.getType().equals(virtualDescriptor.getType()))
                    .map(virtualDescriptor -> repositoryService.repositoryByKey(virtualDescriptor.getKey()))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new PackageNotFoundException(e.getMessage(), e);
        }
    }

    public boolean isRemoteRepoOffline(@NonNull String repoKey) throws PackageNotFoundException {
        RemoteRepo<?, ?> remoteRepo = repositoryService.remoteRepositoryByKey(Objects.requireNonNull(repoKey));
        if (remoteRepo == null) {
            throw new PackageRepoNotFoundException("Remote repository " + repoKey + " was not found");
        }
        // The repository counts as offline if any one of the offline, assumed-offline or
        // blacked-out flags is set.
        return remoteRepo.isOffline() || remoteRepo.isAssumedOffline() || remoteRepo.isBlackedOut();
    }

    @Override
    @NonNull
    public String getRemoteCacheRepoKey(@NonNull String remoteRepoKey) throws PackageNotFoundException {
        RemoteRepo<?, ?> remoteRepo = repositoryService.remoteRepositoryByKey(Objects.requireNonNull(remoteRepoKey));
        if (remoteRepo == null) {
            throw new PackageRepoNotFoundException("Remote repository " + remoteRepoKey + " was not found");
        }
        // A remote repository that stores artifacts locally but has no cache repository is
        // rejected the same way as one that does not store locally.
        if (remoteRepo.isStoreArtifactsLocally()) {
            LocalCacheRepo localCacheRepo = remoteRepo.getLocalCacheRepo();
            if (localCacheRepo != null) {
                return localCacheRepo.getKey();
            }
        }
        throw new PackageNotFoundException("Remote repository " + remoteRepoKey +
                " does not allow storing artifacts locally.");
    }

    public void clearRemoteRepoCache(@NonNull String remoteRepoKey) {
        RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(Objects.requireNonNull(remoteRepoKey));
        // A missing repository is logged and ignored rather than thrown.
        if (remoteRepo == null) {
            log.error("Could not zap remote cache for repository {}: repo not found.", remoteRepoKey);
            return;
        }
        log.debug("Zapping remote cache for repository {}", remoteRepoKey);
        remoteRepo.clearCaches();
    }

    /**
     * Resolves the repository that property operations act on. A key naming a remote repository
     * returns null, and every caller treats that as a silent no-op: set, add and remove do
     * nothing, and getAttributes returns an empty map. Any other unmatched key is logged and
     * rejected with PackageNotFoundException.
     */
    @Nullable
    private LocalRepo<?, ?> getLocalRepoForPropertiesOperation(String repoKey, String errorMsg) throws PackageNotFoundException {
        LocalRepo<?, ?> localRepo = repositoryService.localFederatedOrCachedRepositoryByKey(repoKey);
        if (localRepo == null) {
            // Remote keys are let through without error because properties are handled only on
            // local, federated and cache repositories.
            if (repositoryService.remoteRepositoryByKey(repoKey) != null) {
                // skip the job on cache remote repositories only for remote
                return null;
            }
            log.error(errorMsg + ". Only local, federated and cached repositories are supported.");
            throw new PackageNotFoundException(errorMsg);
        }
        return localRepo;
    }

    public boolean isFederatedRepo(@NonNull String repoKey) throws PackageException {
        // Uses the same local, remote, virtual lookup order as getRepo. Only a FederatedRepo
        // returns true, and remote or virtual repositories return false.
        Repo<?, ?> repo = getRepo(Objects.requireNonNull(repoKey));
        if (repo == null) {
            throw new PackageRepoNotFoundException("Repository '" + repoKey + "' was not found");
        }
        return repo instanceof FederatedRepo;
    }

    public boolean isPathAcceptedByRepo(@NonNull String repoKey, @NonNull String path) {
        RepoPath repoPath = RepoPathFactory.create(Objects.requireNonNull(repoKey), Objects.requireNonNull(path));
        return repositoryService.isRepoPathAccepted(repoPath);
    }
}
