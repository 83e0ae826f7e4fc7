/*
 * A repository backed by the storage service, shared by local, federated and cache repositories.
 * Reads and writes of items are delegated to a RepoStorage built from the config's key. On top of
 * that, this class applies the repository-level rules: a blacked-out repository, and paths
 * rejected by the include and exclude patterns, are answered as not found before storage is read.
 * Subclasses change the cache flag and add type-specific behaviour.
 */
package org.talleto.repo.db;

import java.util.Arrays;
import java.util.List;

import jakarta.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.talleto.checksum.policy.ChecksumPolicy;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.MutableItemInfo;
import org.talleto.fs.RepoResource;
import org.talleto.md.Properties;
import org.talleto.model.BaseConfig;
import org.talleto.model.RealRepoConfig;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.UnfoundRepoResource;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.storage.fs.MutableVfsFile;
import org.talleto.storage.fs.MutableVfsItem;
import org.talleto.storage.fs.service.VfsService;
import org.talleto.util.PathMatcher;

/**
 * A repository whose content is kept in the database and the binary store: local, federated and
 * cache repositories.
 */
public class DbLocalRepo<T extends LocalRepoDescriptor, C extends RealRepoConfig> implements LocalRepo<T, C> {

    /**
     * Client checksums that do not match the content are recorded, not refused.
     */
    private static final ChecksumPolicy LOCAL_CHECKSUM_POLICY = () -> false;

    private final T descriptor;
    private final C repoConfig;
    /**
     * Bound to the key at construction, while getKey reads the config on each call.
     */
    protected final RepoStorage storage;
    protected final VfsService vfsService;

    public DbLocalRepo(T descriptor, C repoConfig, VfsService vfsService) {
        this.descriptor = descriptor;
        this.repoConfig = repoConfig;
        this.vfsService = vfsService;
        this.storage = new RepoStorage(repoConfig.getKey(), vfsService);
    }

    @Override
    public String getKey() {
        return repoConfig.getKey();
    }

    @Override
    public T getDescriptor() {
        return descriptor;
    }

    @Override
    public C getRepoConfig() {
        return repoConfig;
    }

    @Override
    public boolean isReal() {
        return true;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isCache() {
        return false;
    }

    @Override
    public ChecksumPolicy getChecksumPolicy() {
        return LOCAL_CHECKSUM_POLICY;
    }

    public boolean isBlackedOut() {
        // A config without a type section counts as not blacked out.
        return repoConfig.getRepoTypeConfig() != null && repoConfig.getRepoTypeConfig().isBlackedOut();
    }

    /**
     * @return whether the repository's include and exclude patterns accept the path
     */
    public boolean accepts(RepoPath repoPath) {
        return accepts(repoConfig.getBaseConfig(), repoPath);
    }

    public static boolean accepts(@Nullable BaseConfig baseConfig, RepoPath repoPath) {
        // With no base config every path is accepted, and the root always passes, whatever the
        // patterns say.
        if (baseConfig == null || repoPath.isRoot()) {
            return true;
        }
        // Both pattern lists are parsed again on every call.
        return PathMatcher.matches(repoPath.getPath(), patterns(baseConfig.getIncludesPattern()),
                patterns(baseConfig.getExcludesPattern()), repoPath.isFolder());
    }

    private static List<String> patterns(String patterns) {
        return StringUtils.isBlank(patterns) ? List.of()
                : Arrays.stream(patterns.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).toList();
    }

    @Override
    public RepoResource getInfo(InternalRequestContext context) {
        // The request's resource path is relative to this repository, so the key is prefixed here.
        RepoPath repoPath = InternalRepoPathFactory.create(getKey(), context.getResourcePath());
        // Blackout is checked before the patterns, so a blacked-out repository reports that reason
        // even for rejected paths; both refusals use 404.
        if (isBlackedOut()) {
            return new UnfoundRepoResource(repoPath, "Repository is blacked out", HttpStatus.SC_NOT_FOUND);
        }
        if (!accepts(repoPath)) {
            return new UnfoundRepoResource(repoPath, "The repository's include/exclude patterns reject the path",
                    HttpStatus.SC_NOT_FOUND);
        }
        return storage.getInfo(repoPath);
    }

    @Override
    @Nullable
    public <I extends ItemInfo> VfsItem<I> getImmutableFsItem(RepoPath repoPath) {
        // This and the item getters and creators below pass straight through to RepoStorage, which
        // works on the repository named in the given path or info.
        return storage.getImmutableFsItem(repoPath);
    }

    @Override
    public <I extends ItemInfo> VfsItem<I> getImmutableFsItem(ItemInfo itemInfo) {
        return storage.getImmutableFsItem(itemInfo);
    }

    @Override
    @Nullable
    public VfsFile<?> getImmutableFile(RepoPath repoPath) {
        return storage.getImmutableFile(repoPath);
    }

    @Override
    @Nullable
    public MutableVfsItem<?> getMutableFsItem(RepoPath repoPath) {
        return storage.getMutableFsItem(repoPath);
    }

    @Override
    public MutableVfsItem<MutableItemInfo> getMutableFsItem(VfsItem<?> item, ItemInfo originalInfo,
            @Nullable Properties originalProperties) {
        return storage.getMutableFsItem(item, originalInfo, originalProperties);
    }

    @Override
    public MutableVfsFile createOrGetFile(RepoPath repoPath) {
        return storage.createOrGetFile(repoPath);
    }

    @Override
    public boolean itemExists(String relPath) {
        return storage.itemExists(relPath);
    }

    @Override
    public String toString() {
        // Prints as the bare key.
        return getKey();
    }
}
