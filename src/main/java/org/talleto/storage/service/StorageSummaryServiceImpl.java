/*
 * Builds a per-repository storage summary and keeps the latest one in storageSummaryCache, a field
 * that every read path shares. fetchStorageSummaryInfo joins the file service's repository
 * summaries with repository configs to get each repository's type and package type. It then
 * assigns each repository to a project, sums used space and file counts per project, and adds
 * binaries info. populate fills the field either straight from that fetch or through the heavy
 * query cache when the storageSummaryHqcEnable constant is on. get fills it lazily, updateAndGet
 * always refills it, and replaceLocalCache overwrites it from outside.
 */
package org.talleto.storage.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.support.SupportAddon;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.repo.storage.RepoStorageSummaryInfo;
import org.talleto.common.ConstantValues;
import org.talleto.model.FederatedRepoConfig;
import org.talleto.model.LocalCacheRepoConfig;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.projects.ProjectsService;
import org.talleto.sh.acl.ArtifactoryBinaryService;
import org.talleto.storage.CacheUnAvailableException;
import org.talleto.storage.RepoStorageSummary;
import org.talleto.storage.StorageSummaryInfo;
import org.talleto.storage.StorageSummaryService;
import org.talleto.storage.fs.service.FileService;
import org.talleto.util.RepoPathUtils;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.storage.binstore.BinariesInfo;
import org.jfrog.storage.hqc.exception.HeavyQueryCacheException;
import org.jfrog.storage.hqc.model.HeavyQueryCacheConfig;
import org.jfrog.storage.hqc.service.HeavyQueryCacheService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class StorageSummaryServiceImpl implements StorageSummaryService {

    private final RepositoryService repositoryService;
    private final ProjectsService projectsService;

    private final ArtifactoryBinaryService binaryStore;
    private final FileService fileService;
    private final AddonsManager addonsManager;

    private final HeavyQueryCacheService heavyQueryCacheService;

    /**
     * Stays null until the first populate or replaceLocalCache call; getLocalCache throws while it
     * is null, and get fills it.
     */
    private StorageSummaryInfo storageSummaryCache;

    @Autowired
    public StorageSummaryServiceImpl(RepositoryService repositoryService,
                                     ProjectsService projectsService,
                                     ArtifactoryBinaryService binaryStore,
                                     FileService fileService,
                                     AddonsManager addonsManager,
                                     HeavyQueryCacheService heavyQueryCacheService) {
        this.repositoryService = repositoryService;
        this.projectsService = projectsService;
        this.binaryStore = binaryStore;
        this.fileService = fileService;
        this.addonsManager = addonsManager;
        this.heavyQueryCacheService = heavyQueryCacheService;
        this.storageSummaryCache = null;
    }

    /**
     * forceRefresh is handed only to the heavy query cache; the direct path fetches fresh data
     * whether it is true or false. A HeavyQueryCacheException falls back to computing the summary
     * in this thread, so a cache failure still ends with a freshly fetched summary in the field.
     */
    private void populate(boolean forceRefresh) {
        boolean hqcEnabled = ConstantValues.storageSummaryHqcEnable.getBoolean();
        log.debug("Populating Storage summary, hqc enabled = {}, forceRefresh = {}", hqcEnabled, forceRefresh);
        if (hqcEnabled) {
            try {
                HeavyQueryCacheConfig config = storageSummaryHqcConfig();
                // fetchStorageSummaryInfo is passed as the loader, and whatever the service
                // returns replaces the local cache.
                storageSummaryCache = heavyQueryCacheService.get(
                        this::fetchStorageSummaryInfo, StorageSummaryInfo.class, "", "hqc_storage_info", config, forceRefresh);
            } catch (HeavyQueryCacheException e) {
                ExceptionLogUtils.debugOrWarn(log, "Failed to get info from HQC hqc_storage_info", e);
                storageSummaryCache = fetchStorageSummaryInfo();
            }

        } else {
            storageSummaryCache = fetchStorageSummaryInfo();
        }
        log.debug("Populated cache : {}", storageSummaryCache);
    }

    /**
     * Gives the cache service its settings for this entry. 100 * 1024 gives a blob limit of 102400
     * KB, and both expiry bounds get the same value.
     */
    private static HeavyQueryCacheConfig storageSummaryHqcConfig() {
        // Expiry bounds are one day in millis
        return HeavyQueryCacheConfig.builder()
                .maxBlobSizeKb(100 * 1024)
                .minCallableDurationMillis(200)
                .expiryUpperBound(86400000)
                .expiryLowerBound(86400000)
                .build();
    }

    /**
     * Replaces the cached summary without fetching. Passing null clears it, so getLocalCache
     * throws until the next populate and the next get refetches.
     */
    public void replaceLocalCache(StorageSummaryInfo info) {
        this.storageSummaryCache = info;
        log.debug("Updated cache : {}", storageSummaryCache);
    }

    @Override
    public StorageSummaryInfo getLocalCache() throws CacheUnAvailableException {
        if (this.storageSummaryCache == null) {
            throw new CacheUnAvailableException();
        }
        log.debug("Storage summary cache hit.");
        return this.storageSummaryCache;
    }

    @Override
    @NonNull
    public StorageSummaryInfo get() {
        if (storageSummaryCache == null) {
            populate(false);
        }
        return storageSummaryCache;
    }

    @Override
    public StorageSummaryInfo updateAndGet() {
        populate(true);
        return this.storageSummaryCache;
    }

    @SuppressWarnings("unused")
    public StorageSummaryInfo getStorageSummaryInfoHqc() {
        return fetchStorageSummaryInfo();
    }

    private StorageSummaryInfo fetchStorageSummaryInfo() {
        // Summaries are matched against the configs from these two calls only; a summary key found
        // in neither gets type NA and package type "NA".
        List<RepoConfig> repos = Lists.newArrayList();
        repos.addAll(repositoryService.getLocalFederatedAndCachedRepoConfigs());
        repos.addAll(repositoryService.getVirtualRepoConfigs());
        Set<RepoStorageSummary> summaries = getRepoStorageSummaries();

        // Maps.uniqueIndex keys each config by its repository key and throws
        // IllegalArgumentException if two configs share a key.
        final ImmutableMap<String, RepoConfig> reposMap = Maps.uniqueIndex(repos, new Function<RepoConfig, String>() {
            @Nullable
            @Override
            public String apply(@Nullable RepoConfig input) {
                if (input == null) {
                    return null;
                }
                return input.getKey();
            }
        });
        // Builds one RepoStorageSummaryInfo per summary, each starting in project "default".
        // Collectors.toMap throws IllegalStateException if two summaries carry the same repository
        // key.
        Map<String, RepoStorageSummaryInfo> infos = summaries.stream()
                .map(repoSum -> {
                    RepoStorageSummaryInfo.RepositoryType repoType = getRepoType(repoSum.getRepoKey(), reposMap);
                    RepoConfig repoConfig = reposMap.get(repoSum.getRepoKey());
                    String repoTypeName = "NA";
                    if (repoConfig != null) {
                        repoTypeName = repoConfig.getPackageType().getDisplayName();
                    }
                    return new RepoStorageSummaryInfo(repoSum.getRepoKey(), repoType,
                            repoSum.getFoldersCount(), repoSum.getFilesCount(), repoSum.getUsedSpace(),
                            repoTypeName, "default");
                })
                .collect(Collectors.toMap(RepoStorageSummaryInfo::getRepoKey, info -> info));

        // Per-project totals: for example, repositories of 100 and 50 bytes in project p1 give p1
        // a used space of 150, and their file counts add up the same way.
        Map<String, Long> projectsTotalSize = new ConcurrentHashMap<>();
        Map<String, Long> projectsTotalFilesCount = new ConcurrentHashMap<>();
        // Project keys are fetched for all summarized repositories in one call. Each repository is
        // then looked up by its key after RepoPathUtils.removeDashCache, and a repository missing
        // from the map stays in "default".
        Map<String, String> repoKeyToProjectMap = projectsService.getRepoKeyToProjectMap(infos.keySet(), false);
        infos.values().forEach(repoInfo -> {
            repoInfo.setProjectKey(repoKeyToProjectMap.getOrDefault(RepoPathUtils.removeDashCache(repoInfo.getRepoKey()), "default"));
            //Sum used space by project
            long projectSize = projectsTotalSize.computeIfAbsent(repoInfo.getProjectKey(), k -> 0L);
            projectsTotalSize.put(repoInfo.getProjectKey(), projectSize + repoInfo.getUsedSpace());
            long projectFilesCount = projectsTotalFilesCount.computeIfAbsent(repoInfo.getProjectKey(), k -> 0L);
            projectsTotalFilesCount.put(repoInfo.getProjectKey(), projectFilesCount + repoInfo.getFilesCount());
        });
        BinariesInfo binariesInfo = binaryStore.getBinariesInfo();
        return new StorageSummaryInfo(infos, binariesInfo, projectsTotalSize, projectsTotalFilesCount);
    }


    /**
     * Returns the type of the first instanceof check that matches, so check order decides the
     * result for a config class that extends more than one of these types. A missing or unmatched
     * config gives NA.
     */
    @VisibleForTesting
    RepoStorageSummaryInfo.RepositoryType getRepoType(String repoKey,
                                                      ImmutableMap<String, RepoConfig> repoConfigs) {
        RepoConfig repoConfig = repoConfigs.get(repoKey);
        if (repoConfig == null) {
            return RepoStorageSummaryInfo.RepositoryType.NA;
        } else if (repoConfig instanceof RemoteRepoConfig) {
            return RepoStorageSummaryInfo.RepositoryType.REMOTE;
        } else if (repoConfig instanceof VirtualRepoConfig) {
            return RepoStorageSummaryInfo.RepositoryType.VIRTUAL;
        } else if (repoConfig instanceof LocalCacheRepoConfig) {
            return RepoStorageSummaryInfo.RepositoryType.CACHE;
        } else if (repoConfig instanceof FederatedRepoConfig) {
            return RepoStorageSummaryInfo.RepositoryType.FEDERATED;
        } else if (repoConfig instanceof LocalRepoConfig) {
            return RepoStorageSummaryInfo.RepositoryType.LOCAL;
        }
        return RepoStorageSummaryInfo.RepositoryType.NA;
    }

    @VisibleForTesting
    Set<RepoStorageSummary> getRepoStorageSummaries() {
        Set<RepoStorageSummary> summaries = fileService.getRepositoriesStorageSummary();
        SupportAddon supportAddon = addonsManager.addonByType(SupportAddon.class);
        if(!supportAddon.isSupportAddonEnabled()) {
            summaries = summaries.stream()
                    .filter(summary -> !summary.getRepoKey().equals("jfrog-support-bundle"))
                    .collect(Collectors.toSet());
        }
        return summaries;
    }
}
