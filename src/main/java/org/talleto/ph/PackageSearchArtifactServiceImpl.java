/*
 * Runs artifact searches for the package handler by building AQL item queries from validated input
 * and returning only the rows the caller can read, as PackageArtifact. Most finders share one
 * sequence: blank input becomes null, the repo key is checked (a remote key is swapped for its
 * cache key), '*' is rejected where not allowed, and an empty-result query gets a fixed field
 * list. Repo, path, depth, name or property, and type terms are then ANDed, the query runs eagerly
 * and readable rows are mapped. Property searches stream rows lazily and merge the rows of each
 * item id. The instance-wide name lookup stops at the first eligible row.
 */
package org.talleto.ph;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.exception.PackageInternalServerError;
import com.jfrog.ph.acl.exception.PackageNotFoundException;
import com.jfrog.ph.acl.model.FilteringProperty;
import com.jfrog.ph.acl.model.PackageArtifact;
import com.jfrog.ph.acl.model.PackageSearchContext;
import com.jfrog.ph.acl.service.PackageNugetSearch;
import com.jfrog.ph.acl.service.PackageRepoService;
import com.jfrog.ph.acl.service.PackageSearchArtifactService;
import com.jfrog.ph.acl.virtual.resolution.PackageRepo;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.aql.AqlConverts;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.domain.sensitive.AqlApiProperty;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.AqlLazyResult;
import org.talleto.aql.result.rows.AqlBaseFullRowImpl;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.result.rows.AqlLazyObjectResultStreamer;
import org.talleto.aql.result.rows.FileInfoWithStatisticsItemRow;
import org.talleto.aql.util.AqlUtils;
import org.talleto.checksum.ChecksumType;
import org.talleto.common.ConstantValues;
import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoType;
import org.talleto.repo.RepoPath;
import org.talleto.sh.acl.ArtifactoryBinaryService;
import org.talleto.storage.db.DbService;
import org.talleto.threadlocal.cache.ReposItemsThreadLocalCacheService;
import org.jfrog.client.util.PathUtils;
import org.jfrog.storage.DbType;
import org.jfrog.storage.binstore.exceptions.BinaryNotFoundException;
import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

@Slf4j
public class PackageSearchArtifactServiceImpl implements PackageSearchArtifactService {

    private static final String MDS_QUERY_TEMPLATE =
            "{\"query\": \"{ packages ( filter: {name: \\\"$packageId\\\" } ) { pageInfo { hasNextPage endCursor } edges { node { name packageType } } }}\"}";
    /**
     * Prefix of the thread-local cache keys for property search results; constructLocalCacheKey
     * appends the path and the sorted property values.
     */
    private static final String SEARCH_CACHE_KEY = "PackageHandlerSearchCache:";
    /**
     * Prefix of the cache keys used by the repo-existence check in isPackageExistInRepo, distinct
     * from SEARCH_CACHE_KEY so the two cached answers for the same path and properties get
     * different keys.
     */
    private static final String SEARCH_REPOS_CACHE_KEY = "PackageHandlerSearchReposCache:";
    /**
     * Start of each validation message; the value and a closing quote follow, e.g. Parameter 'a*b'
     * cannot include '*'.
     */
    public static final String PARAMETER = "Parameter '";

    private static final int UNLIMITED = 0;

    private final AqlService aqlService;
    private final AuthorizationService authorizationService;
    private final PackageRepoService repoService;
    private final PackageNugetSearch packageNugetSearch;
    private final RepositoryConfigService repositoryConfigService;
    private final ArtifactoryBinaryService binaryService;
    private final DbService dbService;

    public PackageSearchArtifactServiceImpl(AqlService aqlService, AuthorizationService authorizationService,
                                            PackageRepoService repoService, PackageNugetSearch packageNugetSearch,
                                            RepositoryConfigService repositoryConfigService,
                                            ArtifactoryBinaryService binaryService,
                                            DbService dbService) {
        // All collaborators are injected once here; the class keeps no mutable state of its own.
        this.aqlService = aqlService;
        this.authorizationService = authorizationService;
        this.repoService = repoService;
        this.packageNugetSearch = packageNugetSearch;
        this.repositoryConfigService = repositoryConfigService;
        this.binaryService = binaryService;
        this.dbService = dbService;
    }

    // Supported on PostgreSQL and Oracle only
    public boolean supportsLowerPropKeyIndexSeek() {
        // The database type is read from DbService on every call rather than being stored.
        DbType dbType = dbService.getDatabaseType();
        return dbType == DbType.POSTGRESQL || dbType == DbType.ORACLE;
    }

    /**
     * Finds files in the given folder or below it whose names end with one of the extensions; for
     * path 'a/b' the depth term is depth>=3. No offset or limit is applied, so every match is
     * returned.
     */
    @Override
    public Stream<PackageArtifact> findArtifactsByExtension(String repoKey, String path, String... extensions) {
        // Validates the repo key and path, and converts remote repo key to the cached repo
        path = isBlank(path) ? null : path.trim();
        // Resolved before any term is built, so the repo term uses the cache key when repoKey
        // names a remote repository.
        repoKey = assertAndGetValidRepo(repoKey);
        assertNoAstrix(path);
        // Extensions are checked before the query is built, so an empty or '*' extension fails
        // without touching AQL.
        assertValidExtensions(extensions);

        AqlApiItem query = AqlApiItem.createWithEmptyResults();
        buildIncludeQuery(query);
        AqlBase.AndClause<AqlApiItem> and = AqlBase.and();
        and.append(AqlApiItem.repo().equal(repoKey));
        // Matches the folder itself and everything under it; a blank path or '/' adds no path
        // term.
        filterByPathEqualOrGreater(and, path);
        filterByExtension(and, extensions);
        filterByDepth(and, path);
        // Folders are excluded here, since only the file type signature is accepted.
        and.append(AqlApiItem.type().equal(AqlItemTypeEnum.file.signature));
        query.filter(and);
        return executeAqlQueryAndMapResults(query);
    }

    @Override
    public Stream<PackageArtifact> findArtifactsChildren(String repoKey, String path) {
        // Offset and limit of 0 are ignored by addOffsetAndLimit, so every matching file is
        // returned.
        return findArtifactsChildren(repoKey, path, 0, 0);
    }

    @Override
    public Stream<PackageArtifact> findArtifactsChildren(String repoKey, String path, boolean includeFolder) {
        // Same as the two-argument form, but folders are included when includeFolder is true.
        return findArtifactsChildren(repoKey, path, 0, 0, includeFolder);
    }

    @Override
    public Stream<PackageArtifact> findArtifactsChildren(String repoKey,
                                                         String path,
                                                         int offset,
                                                         int limit) {
        // A lastUpdatedBefore of 0 adds no updated term, and folders are excluded.
        return findArtifactsChildren(repoKey, path, offset, limit, 0, false);
    }

    @Override
    public Stream<PackageArtifact> findArtifactsChildren(String repoKey,
                                                         String path,
                                                         int offset,
                                                         int limit,
                                                         boolean includeFolder) {
        // A lastUpdatedBefore of 0 skips the updated term; includeFolder decides whether folders
        // may match.
        return findArtifactsChildren(repoKey, path, offset, limit, 0, includeFolder);
    }

    @Override
    public Stream<PackageArtifact> findArtifactsChildren(String repoKey,
                                                         String path,
                                                         int offset,
                                                         int limit,
                                                         long lastUpdatedBefore) {
        // Files only; lastUpdatedBefore greater than 0 keeps only items updated at or before that
        // value.
        return findArtifactsChildren(repoKey, path, offset, limit, lastUpdatedBefore, false);
    }

    /**
     * Every findArtifactsChildren overload ends here. Items in the folder and in all of its
     * subfolders match, because the path term covers the whole subtree and depth is only given a
     * lower bound.
     */
    @Override
    public Stream<PackageArtifact> findArtifactsChildren(String repoKey,
                                                         String path,
                                                         int offset,
                                                         int limit,
                                                         long lastUpdatedBefore,
                                                         boolean includeFolder) {
        // Validates the repo key and path, and converts remote repo key to the cached repo
        path = isBlank(path) ? null : path.trim();
        repoKey = assertAndGetValidRepo(repoKey);
        assertNoAstrix(path);

        AqlApiItem query = AqlApiItem.createWithEmptyResults();
        buildIncludeQuery(query);
        AqlBase.AndClause<AqlApiItem> and = AqlBase.and();
        and.append(AqlApiItem.repo().equal(repoKey));
        filterByPathEqualOrGreater(and, path);
        filterByDepth(and, path);
        // A value of zero or less adds no term, which is how the shorter overloads disable it.
        filterByLastUpdatedBeforeIfNeeded(and, lastUpdatedBefore);
        // The 'any' signature lets folders through alongside files.
        and.append(AqlApiItem.type().equal(includeFolder ? AqlItemTypeEnum.any.signature : AqlItemTypeEnum.file.signature));
        query.filter(and);
        // Added after the filter; an offset or limit of zero or less leaves that part unset.
        addOffsetAndLimit(offset, limit, query);
        return executeAqlQueryAndMapResults(query);
    }

    @Override
    public Stream<PackageArtifact> findArtifactsChildrenWithName(String repoKey, String path, String name) {
        // Offset and limit of 0 mean no paging.
        return findArtifactsChildrenWithName(repoKey, path, name, 0, 0);
    }

    /**
     * Only the path is checked for '*'; the name may hold a wildcard, which filterByName turns
     * into a matches term. A name of exactly '*' adds no name term, so every file under the path
     * matches.
     */
    @Override
    public Stream<PackageArtifact> findArtifactsChildrenWithName(String repoKey, String path, String name, int offset,
                                                                 int limit) {
        // Validates the repo key and path, and converts remote repo key to the cached repo
        path = isBlank(path) ? null : path.trim();
        name = isBlank(name) ? null : name.trim();
        repoKey = assertAndGetValidRepo(repoKey);
        assertNoAstrix(path);
        // A blank name was turned into null above, so it fails here rather than matching
        // everything.
        assertInputNotEmpty(name);

        AqlApiItem query = AqlApiItem.createWithEmptyResults();
        buildIncludeQuery(query);
        AqlBase.AndClause<AqlApiItem> and = AqlBase.and();
        and.append(AqlApiItem.repo().equal(repoKey));
        filterByPathEqualOrGreater(and, path);
        filterByName(and, name);
        filterByDepth(and, path);
        and.append(AqlApiItem.type().equal(AqlItemTypeEnum.file.signature));
        query.filter(and);
        addOffsetAndLimit(offset, limit, query);

        return executeAqlQueryAndMapResults(query);
    }

    /**
     * Finds files with this exact name anywhere in the repository: there is no path term, and
     * depth>=1 accepts every depth.
     */
    @Override
    public Stream<PackageArtifact> findArtifactsByExactName(String repoKey, String name) {
        // Validates the repo key and name, and converts remote repo key to the cached repo
        name = isBlank(name) ? null : name.trim();
        repoKey = assertAndGetValidRepo(repoKey);
        assertInputNotEmpty(name);
        // With '*' rejected, filterByName always builds an equal term for this name.
        assertNoAstrix(name);

        AqlApiItem query = AqlApiItem.createWithEmptyResults();
        buildIncludeQuery(query);
        AqlBase.AndClause<AqlApiItem> and = AqlBase.and();
        and.append(AqlApiItem.repo().equal(repoKey));
        filterByName(and, name);
        // A null path gives zero path elements, so the term is depth>=1.
        filterByDepth(and, null);
        and.append(AqlApiItem.type().equal(AqlItemTypeEnum.file.signature));
        query.filter(and);
        return executeAqlQueryAndMapResults(query);
    }

    @Override
    public Optional<PackageArtifact> findFirstReadableRetrievableArtifactByExactName(String name,
                                                                                     @Nullable PackageType packageType,
                                                                                     Set<String> excludePathPrefixes) throws PackageException {
        // A blank name becomes null and is rejected on the next call.
        String exactName = isBlank(name) ? null : name.trim();
        assertInputNotEmpty(exactName);
        assertNoAstrix(exactName);

        // A null set means no repository restriction in isRowEligible.
        Set<String> allowedStorageRepoKeys = packageType == null ? null
                : collectStorageRepoKeys(packageType);
        // No local or remote-cache repository of the requested type exists, so no match is possible
        if (allowedStorageRepoKeys != null && allowedStorageRepoKeys.isEmpty()) {
            return Optional.empty();
        }

        AqlApiItem query = AqlApiItem.createWithEmptyResults();
        buildIncludeQuery(query);
        AqlBase.AndClause<AqlApiItem> and = AqlBase.and();
        // There is no repo term: the query spans the whole instance, and rows from repositories of
        // other package types are dropped in Java.
        and.append(AqlApiItem.name().equal(exactName));
        and.append(AqlApiItem.type().equal(AqlItemTypeEnum.file.signature));
        query.filter(and);

        // Rows are filtered in Java and the walk stops at the first eligible one
        return findFirstReadableRetrievableMatch(query, allowedStorageRepoKeys, excludePathPrefixes);
    }

    // Local repos are stored under their own key, remote repos under their cache key.
    // Remotes without a local cache are skipped.
    private Set<String> collectStorageRepoKeys(PackageType packageType) {
        // Keys are collected into a set, so isRowEligible can test each row's repo key directly
        // against it.
        Set<String> storageRepoKeys = new HashSet<>();
        for (PackageRepo repo : repoService.getAllReposByType(packageType, RepoType.LOCAL)) {
            storageRepoKeys.add(repo.getKey());
        }
        for (PackageRepo repo : repoService.getAllReposByType(packageType, RepoType.REMOTE)) {
            try {
                // A remote whose cache key cannot be found is logged and left out, so its files
                // never satisfy a typed lookup.
                storageRepoKeys.add(repoService.getRemoteCacheRepoKey(repo.getKey()));
            } catch (PackageNotFoundException e) {
                log.debug("Remote repository '{}' has no local cache; skipping for instance-wide name lookup", repo.getKey());
            }
        }
        return storageRepoKeys;
    }

    private Optional<PackageArtifact> findFirstReadableRetrievableMatch(AqlApiItem query,
                                                                        @Nullable Set<String> allowedStorageRepoKeys,
                                                                        Set<String> excludePathPrefixes) throws PackageException {
        // The lazy result is opened in try-with-resources, so it is closed even when the loop
        // returns early on the first match.
        try (AqlLazyResult<AqlItem> result = aqlService.executeQueryLazy(query)) {
            AqlLazyObjectResultStreamer<FileInfoWithStatisticsItemRow> streamer =
                    new AqlLazyObjectResultStreamer<>(result, FileInfoWithStatisticsItemRow.class);
            FileInfoWithStatisticsItemRow row;
            // getRow returns null when the rows run out, which ends the walk with an empty
            // Optional below.
            while ((row = streamer.getRow()) != null) {
                if (!isRowEligible(row, allowedStorageRepoKeys, excludePathPrefixes)) {
                    continue;
                }
                // The first row that passes wins; later rows are not read, so which artifact is
                // returned depends on the order AQL yields rows.
                return Optional.of(PackageArtifactMapper.artifact(row));
            }
        } catch (Exception e) {
            // Any exception from the query or from the eligibility checks ends up here and is
            // rethrown as PackageInternalServerError.
            log.error("Failed to execute instance-wide exact-name search: {}", e.getMessage(), e);
            throw new PackageInternalServerError("Failed to execute instance-wide exact-name search", e);
        }
        return Optional.empty();
    }

    // Checks in order: repo allowlist, excluded path prefixes, read permission, binary availability
    private boolean isRowEligible(FileInfoWithStatisticsItemRow row,
                                  @Nullable Set<String> allowedStorageRepoKeys,
                                  Set<String> excludePathPrefixes) {
        // The in-memory checks come first, so canRead and the binary probe run only for rows that
        // can still qualify.
        if (allowedStorageRepoKeys != null && !allowedStorageRepoKeys.contains(row.getRepo())) {
            return false;
        }
        // An empty prefix set excludes nothing, so the stream over it is skipped.
        if (!excludePathPrefixes.isEmpty() && isExcludedPath(row, excludePathPrefixes)) {
            return false;
        }
        // The && short-circuits: the binary is probed only for rows the caller may read.
        return authorizationService.canRead(row.getRepoPath()) && isBinaryAvailable(row);
    }

    // True when the row's path lies under one of the excluded prefixes
    private boolean isExcludedPath(FileInfoWithStatisticsItemRow row, Set<String> excludePathPrefixes) {
        // Appending '/' to each prefix makes prefix 'a/b' match 'a/b/x' but not 'a/bc/x'.
        String fullPath = row.getRepoPath().getPath();
        return excludePathPrefixes.stream().anyMatch(prefix -> fullPath.startsWith(prefix + "/"));
    }

    // Non-federated repos are treated as available; for federated repos the binary must be
    // retrievable on this node
    private boolean isBinaryAvailable(FileInfoWithStatisticsItemRow row) {
        // A null federated config marks a non-federated repo, which counts as available with no
        // binary check.
        if (repositoryConfigService.getFederatedRepoConfigByKey(row.getRepo()) == null) {
            return true;
        }
        String sha2 = row.getSha2();
        // Without a SHA-256 the binary cannot be looked up, so the row is treated as unavailable.
        if (StringUtils.isBlank(sha2)) {
            return false;
        }
        BinaryElement binaryInfo = binaryService.findBinary(ChecksumType.sha256, sha2);
        if (binaryInfo == null) {
            return false;
        }
        // These headers are attached to the element before it is handed to getBinary.
        binaryInfo.addHeader(BinaryElementHeaders.REPOSITORY_KEY, row.getRepo());
        binaryInfo.addHeader(BinaryElementHeaders.CONTENT_LENGTH, String.valueOf(binaryInfo.getLength()));
        // Opening the stream is the availability test; try-with-resources closes it at once and no
        // bytes are read.
        try (InputStream binary = binaryService.getBinary(binaryInfo)) {
            return binary != null;
        } catch (BinaryNotFoundException e) {
            // Row exists but the bytes are not yet present on this node
            log.debug("Binary not yet available on this node for federated artifact {}:{}/{}",
                    row.getRepo(), row.getPath(), row.getName(), e);
            // An unavailable binary makes the row ineligible, so the walk moves on instead of
            // failing the whole search.
            return false;
        } catch (IOException e) {
            log.debug("Failed to verify binary availability for federated artifact {}:{}/{}",
                    row.getRepo(), row.getPath(), row.getName(), e);
            // An I/O failure while probing counts the same as a missing binary.
            return false;
        }
    }

    /**
     * Finds files in the whole repository whose SHA-256 equals the checksum; there is no path or
     * depth term.
     */
    @Override
    public Stream<PackageArtifact> findArtifactsBySha2Checksum(String repoKey, String sha2Checksum) {
        // Validates the repo key and checksum, and converts remote repo key to the cached repo
        assertInputNotEmpty(sha2Checksum);
        repoKey = assertAndGetValidRepo(repoKey);
        AqlApiItem query = AqlApiItem.createWithEmptyResults();
        buildIncludeQuery(query);

        AqlBase.AndClause<AqlApiItem> and = AqlBase.and();
        and.append(AqlApiItem.repo().equal(repoKey));
        and.append(AqlApiItem.sha2().equal(sha2Checksum));
        and.append(AqlApiItem.type().equal(AqlItemTypeEnum.file.signature));

        query.filter(and);

        return executeAqlQueryAndMapResults(query);
    }

    @Override
    public PackageNugetSearch getNugetSearcher() {
        return packageNugetSearch;
    }

    @Override
    public Optional<PackageArtifact> findArtifactByExactPathAndName(String repoKey, String path, String name) {
        // Files only; folders never match this overload.
        return findArtifactByExactPathAndName(repoKey, path, name, false);
    }

    /**
     * Both path and name must match exactly, because '*' is rejected in both. With a blank path
     * there is no path term, and the name can then match at any depth.
     */
    @Override
    public Optional<PackageArtifact> findArtifactByExactPathAndName(String repoKey, String path, String name, boolean includeFolder) {
        // Validates the repo key, name and path, and converts remote repo key to the cached repo
        path = isBlank(path) ? null : path.trim();
        name = isBlank(name) ? null : name.trim();
        repoKey = assertAndGetValidRepo(repoKey);
        assertInputNotEmpty(name);
        assertNoAstrix(name);
        assertNoAstrix(path);

        AqlApiItem query = AqlApiItem.createWithEmptyResults();
        buildIncludeQuery(query);
        AqlBase.AndClause<AqlApiItem> and = AqlBase.and();
        and.append(AqlApiItem.repo().equal(repoKey));
        filterByPath(and, path);
        filterByName(and, name);
        filterByDepth(and, path);
        and.append(AqlApiItem.type().equal(includeFolder ? AqlItemTypeEnum.any.signature  : AqlItemTypeEnum.file.signature));
        query.filter(and);

        // If more than one item matches, only the first readable one is returned.
        return executeAqlQueryAndMapResults(query).findFirst();
    }

    /**
     * Finds files directly in the given folder (exact path, no subtree) that carry the given
     * property keys; each key is added as its own AND term.
     */
    @Override
    public Stream<PackageArtifact> findArtifactsByPropKeys(String repoKey, String path, String... propKeys) {
        // Validates the repo key and path, and converts remote repo key to the cached repo
        path = isBlank(path) ? null : path.trim();
        repoKey = assertAndGetValidRepo(repoKey);
        assertNoAstrix(path);
        // A null or empty key array, or any empty or '*' key, throws before the query is built.
        assertValidPropKeys(propKeys);

        AqlApiItem query = AqlApiItem.createWithEmptyResults();
        buildIncludeQuery(query);
        AqlBase.AndClause<AqlApiItem> and = AqlBase.and();
        and.append(AqlApiItem.repo().equal(repoKey));
        filterByPath(and, path);
        filterByDepth(and, path);
        filterByPropKeys(and, propKeys);
        and.append(AqlApiItem.type().equal(AqlItemTypeEnum.file.signature));
        query.filter(and);
        return executeAqlQueryAndMapResults(query);
    }

    /**
     * Finds files under the folder and its subfolders that carry propKey, and returns each one
     * with its properties gathered from the AQL rows.
     */
    @Override
    public Stream<PackageArtifact> findArtifactsWithPropsByPropKey(String repoKey, String path,
                                                                   String propKey) throws PackageException {
        // Validates the repo key and path, and converts remote repo key to the cached repo
        path = isBlank(path) ? null : path.trim();
        repoKey = assertAndGetValidRepo(repoKey);
        assertNoAstrix(path);
        // The key is wrapped in an array so it is checked like any other property key.
        assertValidPropKeys(new String[]{propKey});

        AqlApiItem query = AqlApiItem.createWithEmptyResults();
        buildIncludeQuery(query);
        // Property key and value are added to the fixed field list, so AQL yields property rows
        // for each item, which populateRowsToSearchResult merges by item id.
        query.include(AqlApiItem.property().key(), AqlApiItem.property().value());
        AqlBase.AndClause<AqlApiItem> and = AqlBase.and();
        and.append(AqlApiItem.repo().equal(repoKey));
        filterByPathEqualOrGreater(and, path);
        filterByDepth(and, path);
        and.append(AqlApiItem.property().key().equal(propKey));
        and.append(AqlApiItem.type().equal(AqlItemTypeEnum.file.signature));
        query.filter(and);

        return populateRowsToSearchResult(query, repoKey).stream();
    }

    @Override
    public Stream<PackageArtifact> findArtifactsWithProps(String repoKey, String path, FilteringProperty packageName,
                                                          List<FilteringProperty> props, boolean includeStatistic) throws PackageException {
        // The start time is taken before validation, so the trace log covers validation, the cache
        // lookups and the queries.
        long wholeQueryStart = System.currentTimeMillis();
        // Validates the repo key and path, and converts remote repo key to the cached repo
        path = isBlank(path) ? null : path.trim();
        repoKey = assertAndGetValidRepo(repoKey);
        assertNoAstrix(path);

        // repoKey is already the cache key here when the caller passed a remote repository.
        Stream<PackageArtifact> stream = findArtifactsWithPropsRT(repoKey, path, packageName, props, includeStatistic);

        log.trace("Whole query took {} ms", System.currentTimeMillis() - wholeQueryStart);
        return stream;
    }

    private Stream<PackageArtifact> findArtifactsWithPropsRT(@NonNull String repoKey, @Nullable String path, @Nullable FilteringProperty packageProp,
                                                             @NonNull List<FilteringProperty> props, boolean includeStatistic) throws PackageException {
        // These checks throw NullPointerException with the same message Lombok's @NonNull would
        // produce.
        Objects.requireNonNull(repoKey, "repoKey is marked non-null but is null");
        Objects.requireNonNull(props, "props is marked non-null but is null");
        // A null path becomes empty, which adds no path term and gives depth>=1 in both query
        // builders.
        path = path != null ? path : "";
        // A copy, so adding packageProp never changes the caller's list.
        List<FilteringProperty> propsWithPackageName = new ArrayList<>(props);

        if (Objects.nonNull(packageProp)) {
            // packageProp may be null
            propsWithPackageName.add(packageProp);
        }

        // If no repository holds an item with all these properties, both search queries are
        // skipped.
        if (!isPackageExistInRepo(repoKey, propsWithPackageName, path)) {
            return Stream.empty();
        }

        // Two variants are built: one limited to repoKey and one across all repositories; getAll
        // below receives a loader for each.
        AqlApiItem aqlQuery = createAqlQueryForSearchWithProps(repoKey, path, propsWithPackageName, includeStatistic);
        AqlApiItem aqlQueryWithoutRepo = createAqlQueryForSearchWithProps(null, path, propsWithPackageName, includeStatistic);
        // The key holds the path and property values but not repoKey; the repo key is passed to
        // getAll separately.
        String key = constructLocalCacheKey(SEARCH_CACHE_KEY, propsWithPackageName, path);

        // The cross-repo loader gets the limit from
        // packageHandlerArtifactWithPropsThreadLocalCacheLimit; both loaders fold their rows by
        // item id through populateRowsToSearchResult.
        List<PackageArtifact> results = ReposItemsThreadLocalCacheService.getAll(key, repoKey,
                limit -> populateRowsToSearchResult(aqlQueryWithoutRepo, repoKey).stream().toList(),
                ConstantValues.packageHandlerArtifactWithPropsThreadLocalCacheLimit.getInt(), () -> populateRowsToSearchResult(aqlQuery, repoKey).stream().toList());
        return results.stream();
    }

    private AqlApiItem createAqlQueryForSearchWithProps(String repoKey, String path, List<FilteringProperty> props,
                                                        boolean includeStatistic) {
        // distinct(false) keeps one row per property value, so every property reaches
        // accumulateRowToCollection; download statistics are added only on request.
        final AqlApiItem aqlQuery = AqlApiItem.create().distinct(false).include(
                AqlApiItem.property().key(),
                AqlApiItem.property().value()
        );
        if (includeStatistic) {
            aqlQuery.include(AqlApiItem.statistic().downloads());
        }

        AqlBase.AndClause<AqlApiItem> and = AqlBase.and();
        // A null repoKey gives the cross-repo variant used by the thread-local cache.
        if (Objects.nonNull(repoKey)) {
            and.append(AqlApiItem.repo().equal(repoKey));
        }
        filterByPath(and, path);
        filterByDepth(and, path);

        // Each filtering property becomes its own AND term, so an item must satisfy all of them.
        for (FilteringProperty filterProperty : props) {
            and.append(createPropCriteria(filterProperty));
        }
        aqlQuery.filter(and);
        return aqlQuery;
    }

    private AqlApiItem createAqlForReposContainingProps(String path, List<FilteringProperty> props) {
        // Returns the distinct repositories containing items that have all the given properties
        final AqlApiItem aqlQuery = AqlApiItem.createWithEmptyResults().distinct(true)
                .include(
                        AqlApiProperty.item().repo()
                );

        // There is no repo term, so one result lists every repository and can answer for any
        // repoKey through the cache.
        AqlBase.AndClause<AqlApiItem> and = AqlBase.and();
        filterByPath(and, path);
        filterByDepth(and, path);

        for (FilteringProperty filterProperty : props) {
            and.append(createPropCriteria(filterProperty));
        }
        aqlQuery.filter(and);
        return aqlQuery;
    }

    @Override
    @NonNull
    public List<String> findArtifactsByPattern(@NonNull String repoKey, @NonNull String filename, String pathPattern) {
        // Explicit null checks match the @NonNull annotations on the parameters.
        Objects.requireNonNull(repoKey, "repoKey is marked non-null but is null");
        Objects.requireNonNull(filename, "filename is marked non-null but is null");
        if (StringUtils.isEmpty(pathPattern) || !pathPattern.contains("*") || !pathPattern.contains("/")) {
            throw new IllegalStateException("Search path is either empty, or doesn't contain '*' or '/'");
        }
        final AqlApiItem query = AqlApiItem.createWithEmptyResults()
                .filter(AqlBase.and(
                        AqlApiItem.repo().equal(repoKey),
                        AqlApiItem.name().equal(filename),
                        AqlApiItem.path().matches(pathPattern)
                ))
                .include(
                        AqlApiItem.name(),
                        AqlApiItem.repo(),
                        AqlApiItem.path(),
                        AqlApiItem.type(),
                        AqlApiItem.depth()
                );
        // Results are loaded eagerly and returned as repo-relative strings, e.g. path 'a/b' and
        // name 'x.jar' give 'a/b/x.jar'.
        AqlEagerResult<AqlItem> queryResult = aqlService.executeQueryEager(query);
        return queryResult.getResults().stream()
                .map(item -> String.join("/", item.getPath(), item.getName()))
                .toList();
    }

    @Override
    public Stream<PackageArtifact> findArtifactsByQuery(String query) {
        log.debug("Executing artifact aql query");
        // The raw AQL text is run as given; rows are then merged per node.
        AqlEagerResult<AqlBaseFullRowImpl> allBlobs = aqlService.executeQueryEager(query);
        log.debug("Artifacts aql query completed");
        return mapResultsToPackageArtifact(allBlobs);
    }

    private Stream<PackageArtifact> mapResultsToPackageArtifact(AqlEagerResult<AqlBaseFullRowImpl> allBlobs) {
        // A LinkedHashMap keeps artifacts in the order their first row arrived.
        Map<Long, PackageArtifact> searchResults = new LinkedHashMap<>();

        for (AqlBaseFullRowImpl item : allBlobs.getResults()) {
            RepoPath repoPath = AqlUtils.fromAql(item);
            // Unreadable rows are dropped before an artifact is created, so they add neither an
            // item nor properties.
            if (authorizationService.canRead(repoPath)) {
                // The first readable row of a node creates the artifact; later rows for the same
                // node only add properties.
                PackageArtifact packageWithProps = searchResults.computeIfAbsent(item.getNodeId(), key -> PackageArtifactMapper.artifact(item));
                // Rows without a property key add only the item itself.
                if (item.getKey() != null) {
                    packageWithProps.getProperties().put(item.getKey(), item.getValue());
                }
            }
        }
        return searchResults.values().stream();
    }

    /**
     * This method is used to merge results from AQL query with props per item into one object represents item with
     * reduces properties list from rows of AQL
     *
     * @param aqlQuery - Query to extract rows from AQL
     * @param repoKey  - to clarify for logs which repo we are working on
     * @return Collection of extended PackageArtifact objects
     */
    @VisibleForTesting
    Collection<PackageArtifact> populateRowsToSearchResult(AqlApiItem aqlQuery, String repoKey) throws PackageException {
        // The HashMap does not keep AQL row order, so the returned collection has no defined
        // order.
        long queryStart = System.currentTimeMillis();
        Map<Long, PackageArtifact> searchResults = new HashMap<>();
        try (AqlLazyResult<AqlItem> result = aqlService.executeQueryLazy(aqlQuery)) {
            AqlLazyObjectResultStreamer<FileInfoWithStatisticsItemRow> streamer =
                    new AqlLazyObjectResultStreamer(result, FileInfoWithStatisticsItemRow.class);

            FileInfoWithStatisticsItemRow row;
            while ((row = streamer.getRow()) != null) {
                accumulateRowToCollection(row, searchResults);
            }
        } catch (Exception e) {
            // Every failure, from the query or the mapping, is logged and rethrown as
            // PackageInternalServerError; the native query text is logged only at debug level.
            log.error("Failed to map AQL results for populateRowsToSearchResult: " + e.getMessage(), e);
            log.debug("Query was: {}", aqlQuery.toNative(2));
            throw new PackageInternalServerError("Failed to execute populateRowsToSearchResult", e);
        }

        long queryEnd = System.currentTimeMillis();
        log.debug("Aql query with reducing properties took: {} ms, Number of elements:{}, Repo:{}",
                queryEnd - queryStart, searchResults.values().size(), repoKey);
        // The map's values view is returned, not a copy.
        return searchResults.values();
    }

    private void accumulateRowToCollection(FileInfoWithStatisticsItemRow row, Map<Long, PackageArtifact> searchResults) {
        long currentPackageId = row.getItemId();

        // The first row for an item id creates the artifact; further rows with the same id reuse
        // it. For example, two rows for id 7 with properties a=1 and b=2 give one artifact holding
        // both.
        PackageArtifact packageWithProps = searchResults.computeIfAbsent(currentPackageId,
                key -> PackageArtifactMapper.artifact(row));

        String propKey = row.getPropKey();
        // Items with no properties yield rows whose key is null; they still create the artifact
        // but add no property.
        if (propKey != null) {
            String propVal = row.getPropVal();
            packageWithProps.getProperties().put(propKey, propVal);
            // The guard avoids building the trace arguments when trace logging is off.
            if (log.isTraceEnabled()) {
                log.trace("Added property {} : {} to PackageArtifact for path {}", propKey, propVal, packageWithProps.getPath());
            }
        }
    }

    @Override
    public Stream<PackageArtifact> findArtifactsByPropKeyAndVal(final PackageSearchContext packageSearchContext, final Map<String, String> properties) {
        // Multimaps.forMap gives a single-valued view, so each key has exactly one value and
        // handlePropertyValues never builds an OR term for it.
        return findArtifactsByPropKeyAndMultiVal(packageSearchContext, Multimaps.forMap(properties));
    }

    @Override
    public Stream<PackageArtifact> findArtifactsByPropKeyAndMultiVal(final PackageSearchContext packageSearchContext, final Multimap<String, String> properties) {
        String repoKey = packageSearchContext.getRepoKey();
        String path = isBlank(packageSearchContext.getPath()) ? null : packageSearchContext.getPath().trim();
        // Validates the repo key and path, and converts remote repo key to the cached repo
        repoKey = assertAndGetValidRepo(repoKey);
        assertNoAstrix(path);
        assertValidProperties(properties);

        AqlApiItem query = AqlApiItem.createWithEmptyResults();
        buildIncludeQuery(query);
        AqlBase.AndClause<AqlApiItem> and = AqlBase.and();
        and.append(AqlApiItem.repo().equal(repoKey));
        // includeSubdirectories chooses between the subtree match and the exact-folder match.
        if (packageSearchContext.isIncludeSubdirectories()) {
            filterByPathEqualOrGreater(and, path);
        } else {
            filterByPath(and, path);
        }
        filterByDepth(and, path);
        filterByProperties(and, properties);
        and.append(AqlApiItem.type().equal(AqlItemTypeEnum.file.signature));

        // apply limits if needed. By default - UNLIMITED
        if (packageSearchContext.getLimit() > PackageSearchContext.UNLIMITED) {
            query.limit(packageSearchContext.getLimit());
        }
        // The offset is always set, even when it is 0, unlike addOffsetAndLimit.
        query.offset(packageSearchContext.getOffset());

        query.filter(and);

        return executeAqlQueryAndMapResults(query);
    }

    private void filterByProperties(AqlBase.AndClause<AqlApiItem> and, Multimap<String, String> propertiesToMatchMaps) {
        // Each key yields one AND term, so an item must match every key; the values of a single
        // key are ORed.
        for (String key : propertiesToMatchMaps.keySet()) {
            Collection<String> values = propertiesToMatchMaps.get(key);
            handlePropertyValues(and, key, values);
        }
    }

    /**
     * handle Query Parameters For Properties
     *
     * @param and    query object
     * @param key    parameter key
     * @param values parameter values
     */
    private void handlePropertyValues(AqlBase.AndClause<AqlApiItem> and, String key, Collection<String> values) {
        // Cases: several values make an OR term; no value or a single null value makes an
        // equals-null term; a lone '*' throws; a value containing '*', e.g. '1.*', uses matches;
        // anything else uses equals.
        String value = null;
        if (values != null && values.size() == 1) {
            value = values.iterator().next();
        }
        // Checked before the single-value cases, because value stays null when there are several
        // values.
        if (values != null && values.size() > 1) {
            addOrClause(and, key, values);
        } else if (value == null) {
            and.append(AqlApiItem.property().property(key, AqlComparatorEnum.equals, null));
        } else if (value.equals("*")) {
            throwAstrixIllegalArgumentException();
        } else {
            and.append(AqlApiItem.property().property(key, value.contains("*") ? AqlComparatorEnum.matches : AqlComparatorEnum.equals, value));
        }
    }

    private void addOrClause(AqlBase.AndClause<AqlApiItem> and, String key, Collection<String> values) {
        // Each value is checked in turn, so a '*' anywhere throws, even after earlier values were
        // added.
        AqlBase.OrClause<AqlApiItem> or = AqlBase.or();
        for (String val : values) {
            if (val.equals("*")) {
                throwAstrixIllegalArgumentException();
            }
            // Wildcard values such as '2.*' use matches and plain values use equals, so one OR
            // term can mix both.
            or.append(AqlApiItem.property().property(key, val.contains("*") ? AqlComparatorEnum.matches : AqlComparatorEnum.equals, val));
        }
        and.append(or);
    }

    private void buildIncludeQuery(AqlApiItem query) {
        // Property fields are not in this list, so finders that need properties add them
        // explicitly.
        query.include(
                AqlApiItem.repo(),
                AqlApiItem.itemId(),
                AqlApiItem.path(),
                AqlApiItem.name(),
                AqlApiItem.type(),
                AqlApiItem.sha1Actual(),
                AqlApiItem.md5Actual(),
                AqlApiItem.sha2(),
                AqlApiItem.size(),
                AqlApiItem.created(),
                AqlApiItem.modified(),
                AqlApiItem.createdBy(),
                AqlApiItem.modifiedBy(),
                AqlApiItem.updated()
        );
    }

    private void assertNoAstrix(String param) {
        // Null and empty input pass, which lets optional paths through.
        if (isNotEmpty(param) && param.contains("*")) {
            throw new IllegalArgumentException(PARAMETER + param + "' cannot include '*'");
        }
    }

    /**
     * Checks if the given repository key is empty, and converts remote repo key to the cached repo
     * Returns back the input repo key If the provided repo key is associated with a non-remote repository
     *
     * @param repoKey repo key
     * @return cached repo key if passed repo is remote, other - original repoKey
     */
    private String assertAndGetValidRepo(String repoKey) {
        // Null and empty keys both throw before the repo service is consulted.
        if (isEmpty(repoKey)) {
            throw new IllegalArgumentException("RepoKey cannot be empty");
        }

        if (repoService.isRemote(repoKey)) {
            try {
                // If this lookup throws PackageNotFoundException, the warnings are logged and the
                // original remote key is returned below.
                return repoService.getRemoteCacheRepoKey(repoKey);
            } catch (PackageNotFoundException e) {
                log.warn("Cannot search on remote repository '{}' - cached repository not exists", repoKey);
                log.warn("Cannot search on remote repository '{}':", repoKey, e);
            }
        }

        return repoKey;
    }

    private void assertInputNotEmpty(String input) {
        // Null counts as empty, so blank input already converted to null fails here.
        if (isEmpty(input)) {
            throw new IllegalArgumentException("Input cannot be empty");
        }
    }

    private void assertValidPropKeys(String[] propKeys) {
        // A null or zero-length array is rejected before the elements are checked.
        if (propKeys == null || propKeys.length == 0) {
            throw new IllegalArgumentException("No propKeys has been provided");
        }
        Arrays.stream(propKeys)
                .iterator()
                .forEachRemaining(extension -> {
                    // A null or empty key fails on the first such element, before later keys are
                    // checked.
                    if (isEmpty(extension)) {
                        throw new IllegalArgumentException("PropKey cannot be empty");
                    }
                    assertNoAstrix(extension);
                });
    }

    private void assertValidProperties(Multimap<String, String> properties) {
        // A null or empty multimap is rejected before any query is built.
        if (properties == null || properties.isEmpty()) {
            throw new IllegalArgumentException("No properties maps have been provided");
        }
        properties.asMap().forEach((k, v) -> {
            // An empty property key throws.
            if (isEmpty(k)) {
                throw new IllegalArgumentException("PropKey cannot be empty");
            }
            v.forEach(value -> {
                assertNoAstrix(k);
            });
        });
    }

    private void assertValidExtensions(String... extensions) {
        // A null or zero-length array is rejected before the elements are checked.
        if (extensions == null || extensions.length == 0) {
            throw new IllegalArgumentException("No extension has been provided");
        }
        Arrays.stream(extensions)
                .iterator()
                .forEachRemaining(extension -> {
                    // Elements are checked in order and the first empty or '*' one throws.
                    if (isEmpty(extension)) {
                        throw new IllegalArgumentException("Extension cannot be empty");
                    }
                    assertNoAstrix(extension);
                });
    }

    /**
     * Matches item names ending with any of the given extensions.
     *
     * @param and        query object
     * @param extensions extensions, with or without a leading dot
     */
    private void filterByExtension(AqlBase.AndClause<AqlApiItem> and, String[] extensions) {
        // The OR term means a name must end with at least one extension.
        AqlBase.OrClause<AqlApiItem> or = AqlBase.or();
        Arrays.stream(extensions)
                .iterator()
                .forEachRemaining(extension -> {
                    // Only one leading dot is removed, so '.zip' and 'zip' both give '*.zip',
                    // while '..zip' gives '*..zip'.
                    extension = StringUtils.removeStart(extension, ".");
                    or.append(AqlApiItem.name().matches("*." + extension));
                });

        and.append(or);
    }

    private void filterByName(AqlBase.AndClause<AqlApiItem> and, String fileName) {
        // A blank name or a lone '*' adds no term, which matches any name.
        if (isNotBlank(fileName) && !fileName.equals("*")) {
            if (fileName.contains("*")) {
                and.append(AqlApiItem.name().matches(fileName));
            } else {
                and.append(AqlApiItem.name().equal(fileName));
            }
        }
    }

    private void filterByPath(AqlBase.AndClause<AqlApiItem> and, String path) {
        // A blank path or a lone '*' adds no term; the path is used as given, with no slash
        // normalization.
        if (isNotBlank(path) && !path.equals("*")) {
            if (path.contains("*")) {
                and.append(AqlApiItem.path().matches(path));
            } else {
                and.append(AqlApiItem.path().equal(path));
            }
        }
    }

    /**
     * filterByPathEqualOrGreater a given folderPath when querying repository (with Utilizing the equal and matches qualifiers).
     * Instead of:
     * Input: path="dir/path"
     * " AND path matches dir/path*
     * Executes:
     * " AND (path equals dir/path OR path matches dir/path/*)"
     *
     * @param and  input and clause
     * @param path the given path
     */
    private void filterByPathEqualOrGreater(AqlBase.AndClause<AqlApiItem> and, String path) {
        // Root and empty paths add no term, so the whole repository matches.
        if (isEmpty(path) || StringUtils.equals(path, "/")) {
            // Nothing to filter for an empty or root path
            return;
        }
        path = PathUtils.trimTrailingSlashes(path);

        AqlBase.OrClause<AqlApiItem> or = AqlBase.or();
        or.append(
                AqlApiItem.path().equal(path)
        );
        or.append(
                AqlApiItem.path().matches(path + "/*")
        );
        and.append(or);
    }

    private void filterByPropKeys(AqlBase.AndClause<AqlApiItem> and, String... propKeys) {
        // Each key becomes a separate AND term with the same property key comparator.
        Arrays.stream(propKeys)
                .iterator()
                .forEachRemaining(propKey -> and.append(AqlApiItem.property().key().equal(propKey)));
    }

    /**
     * Filter the results by adding "AND depth>=x" criteria where x is the number of elements of the given path plus one.
     * For example, x of the following:
     * null or "" is 1
     * "/path" is 2
     * "/path/subPath" is 3.
     */
    private void filterByDepth(AqlBase.AndClause and, String path) {
        // split drops trailing empty strings, so 'a/b/' gives the same count as 'a/b' and the term
        // is depth>=3 for both.
        int length = getPathElements(path).length;
        and.append(AqlApiItem.depth().greaterEquals(length + 1));
        log.debug("Added AND clause to the artifact search query: AND depth>={}", length + 1);
    }

    /**
     * Filter the results by adding "AND updated<=X" criteria where X is exactly the time input.
     */
    private void filterByLastUpdatedBeforeIfNeeded(AqlBase.AndClause<AqlApiItem> and, long lastUpdatedBefore) {
        // A value of zero or less adds nothing; a positive value keeps items whose updated time is
        // at or before it.
        if (lastUpdatedBefore > 0L) {
            and.append(AqlApiItem.updated().lessEquals(lastUpdatedBefore));
            log.debug("Added AND clause to the artifact search query: AND lastUpdated>={}", lastUpdatedBefore);
        }
    }

    /**
     * Public and static, used by filterByDepth to count path elements. Only one leading slash is
     * removed: '/a/b' gives ['a','b'], and 'a//b' gives three elements including an empty one.
     */
    public static String[] getPathElements(String path) {
        // Null and empty paths give no elements, so filterByDepth adds depth>=1.
        if (isEmpty(path)) {
            return new String[0];
        } else {
            if (path.startsWith("/")) {
                path = path.substring(1);
            }

            // For '/' the remainder is empty, and splitting an empty string gives one empty
            // element, so the depth term becomes depth>=2.
            return path.split("/");
        }
    }

    private Stream<PackageArtifact> executeAqlQueryAndMapResults(AqlApiItem query) {
        log.debug("Executing artifact search query");
        // All rows are loaded eagerly before the stream is built.
        AqlEagerResult<AqlItem> allBlobs = aqlService.executeQueryEager(query);
        log.debug("Artifacts search completed");
        // The read-permission check runs lazily as the caller consumes the stream.
        return allBlobs.getResults().stream()
                .map(AqlConverts.toItemInfo)
                .filter(file -> authorizationService.canRead(file.getRepoPath()))
                .map(PackageArtifactMapper::artifact);
    }

    private AqlBase.PropertyCriteriaClause<AqlApiItem> createPropCriteria(FilteringProperty filterProperty) {
        // The switch has no default, so a new mode constant would stop this from compiling until
        // it is handled.
        return switch (filterProperty.mode()) {
            case CASE_SENSITIVE -> AqlApiItem.property().property(filterProperty.propertyName(),
                    AqlComparatorEnum.equals, filterProperty.propertyValue());
            // Both case-insensitive modes lower-case the value in Java before passing it to the
            // matching comparator.
            case CASE_INSENSITIVE -> AqlApiItem.property().property(filterProperty.propertyName(),
                    AqlComparatorEnum.equalsIgnoreCase, filterProperty.propertyValue().toLowerCase());
            case VALUE_CASE_INSENSITIVE -> AqlApiItem.property().property(filterProperty.propertyName(),
                    AqlComparatorEnum.equalsValueIgnoreCase, filterProperty.propertyValue().toLowerCase());
        };
    }

    /**
     * Checks, using the thread local repos cache, whether 'repoKey' contains packages which have all properties as 'props'.
     *
     * @param repoKey repository key
     * @param props   properties
     * @param path    path to artifact
     * @return true if there are some matches for 'props', false - otherwise
     */
    private boolean isPackageExistInRepo(String repoKey, List<FilteringProperty> props, String path) {
        // The query has no repo term, so one cached list of repositories can answer for any
        // repoKey with the same path and properties.
        AqlApiItem aqlQuery = createAqlForReposContainingProps(path, props);
        String key = constructLocalCacheKey(SEARCH_REPOS_CACHE_KEY, props, path);
        // The lookup uses the packageHandlerSearchThreadLocalCacheReposLimit setting, and the
        // supplier passed last always returns true.
        return ReposItemsThreadLocalCacheService.exists(key, repoKey,
                limit -> aqlService.executeQueryEager(aqlQuery).getResults(),
                ConstantValues.packageHandlerSearchThreadLocalCacheReposLimit.getInt(), () -> true);
    }

    /**
     * Method constructs local cache key
     * The key in form:
     * ~~~
     * <cacheKey> <artifact path> <sorted property values concatenated>
     * ~~~
     * e.g. for path "/org/apache/maven/maven" and property values "helloWorld" and "3.1.4"
     * will produce key:
     * <cacheKey> "/org/apache/maven/maven3.1.4helloWorld"
     *
     * @param baseKey cache key
     * @param props   props
     * @param path    path to artifact
     * @return cache key with path and props
     */
    private static String constructLocalCacheKey(String baseKey, List<FilteringProperty> props, String path) {
        final StringBuilder result = new StringBuilder();
        // Only property values enter the key, sorted, so the order of props does not change it.
        // The path goes in as given, so an empty path adds nothing.
        result.append(baseKey).append(path).append(props.stream()
                .map(FilteringProperty::propertyValue)
                .sorted()
                .collect(Collectors.joining()));
        return result.toString();
    }

    private static void addOffsetAndLimit(int offset, int limit, AqlApiItem query) {
        // Zero or negative values are ignored, so 0 means no offset and no limit.
        if (offset > 0) {
            query.offset(offset);
        }

        if (limit > 0) {
            query.limit(limit);
        }
    }

    private void throwAstrixIllegalArgumentException() {
        // Produces the message: Parameter '*' is not a legal property value.
        throw new IllegalArgumentException(PARAMETER + '*' + "' is not a legal property value");
    }
}
