/*
 * Runs searches by group, artifact, version, classifier and extension, and counts their matches.
 * It turns the controls into one VFS query with path, name, date, property, folder and sort
 * filters. The query runs over local, federated and cached repositories, and only rows with valid
 * module info are kept. When the controls are specific, each selected virtual repository is also
 * searched through its resolved local and remote repositories, and each selected remote repository
 * is browsed over HTTP by listing child URLs. Results are merged in insertion-ordered sets.
 * getBaseQuery writes back into the controls when it gets a virtual key, so the same controls
 * object changes between calls.
 */
package org.talleto.search.gavc;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.module.ModuleInfo;
import org.talleto.api.module.ModuleInfoUtils;
import org.talleto.api.search.ItemSearchResults;
import org.talleto.api.search.gavc.GavcSearchControls;
import org.talleto.api.search.gavc.GavcSearchControls.Direction;
import org.talleto.api.search.gavc.GavcSearchResult;
import org.talleto.descriptor.repo.RepoLayout;
import org.talleto.fs.ItemInfo;
import org.talleto.maven.MavenModelUtils;
import org.talleto.model.fs.FileInfoImpl;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.remote.browse.RemoteItem;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.RemoteRequestException;
import org.talleto.sapi.search.VfsBoolType;
import org.talleto.sapi.search.VfsComparatorType;
import org.talleto.sapi.search.VfsDateFieldName;
import org.talleto.sapi.search.VfsQuery;
import org.talleto.sapi.search.VfsQueryResult;
import org.talleto.sapi.search.VfsQueryResultType;
import org.talleto.sapi.search.VfsQueryRow;
import org.talleto.search.SearcherBase;
import org.talleto.util.CollectionUtils;
import org.jfrog.client.util.PathUtils;

import static org.talleto.sapi.search.VfsComparatorType.CONTAINS;
import static org.talleto.sapi.search.VfsComparatorType.EQUAL;
import static org.talleto.sapi.search.VfsComparatorType.LOWER_THAN;
import static org.talleto.sapi.search.VfsComparatorType.LOWER_THAN_EQUAL;

@Slf4j
@NoArgsConstructor
@AllArgsConstructor
public class GavcSearcher extends SearcherBase<GavcSearchControls, GavcSearchResult> {
    /**
     * Matches URLs that end in a dot and word characters, such as ".../a-1.0.pom". When no version
     * is given, this is how doRemoteSearch tells file entries from version folders like
     * ".../1.0/".
     */
    private static final String FILE_EXT_RE = ".*\\.\\w+$";
    /**
     * Checksum files, signature files and maven-metadata.xml listings are dropped from remote
     * browse results, so only artifacts become search results.
     */
    private static final String EXCLUDED_FILES = ".*(\\.sha1|\\.sha256|\\.md5|\\.asc|maven-metadata.xml)$";
    /**
     * Chooses LOWER_THAN instead of LOWER_THAN_EQUAL for every "before" date filter. It is false
     * after the no-args constructor and set only through the all-args constructor.
     */
    boolean useStrictTimestampComparator;

    @Override
    public ItemSearchResults<GavcSearchResult> doSearch(GavcSearchControls controls) {
        // Runs with no key list and no virtual key, so getBaseQuery leaves the controls'
        // repository selection as the caller set it.
        List<GavcSearchResult> localResults = doLocalSearch(controls, null, null);
        List<String> repos = controls.getSelectedRepoForSearch();
        // A null selection becomes an empty list, so the specific search below loops over nothing
        // instead of failing.
        repos = CollectionUtils.isNullOrEmpty(repos) ? List.of() : repos;
        Collection<GavcSearchResult> results;
        if (controls.isSpecific()) {
            // Local hits go in first, and the set drops remote or virtual results that equal one
            // already present while keeping the order.
            results = new LinkedHashSet<>(localResults);
            results.addAll(doSpecificSearch(controls, repos));
        } else {
            // A non-specific search returns the local list as it is, with no de-duplication.
            results = Lists.newArrayList();
            results.addAll(localResults);
        }
        // The reported total is the size of the merged collection, not a separate count query, so
        // it is bounded by the limit applied in doLocalSearch.
        return new ItemSearchResults<>(Lists.newArrayList(results), results.size());
    }

    @Override
    public long doCount(GavcSearchControls controls) {
        // Remote and virtual results come from HTTP browsing, not from the query, so count only
        // covers the non-specific local flow.
        if (controls.isSpecific()) {
            String errMessage = "count not supporting specific gavc flow for remote and virtual repositories," +
                    " specific should be false";
            log.error(errMessage);
            throw new IllegalArgumentException(errMessage);
        }
        VfsQuery query;
        if (controls.getSortDirection() != Direction.NONE) {
            log.debug("Sorting is not supported for count queries. Ignoring sorting.");
            // Works on a copy, so the caller's controls keep their sort direction.
            GavcSearchControls newControls = new GavcSearchControls(controls);
            newControls.setSortDirection(Direction.NONE);
            query = getBaseQuery(newControls, null, null);
        } else {
            query = getBaseQuery(controls, null, null);
        }
        return query.count();
    }

    @Override
    protected long getLimit(GavcSearchControls controls) {
        // An explicit override replaces the base limit entirely, even when it is larger.
        if (controls.getLimitOverride() != null) {
            return controls.getLimitOverride();
        }
        return super.getLimit(controls);
    }

    /**
     * Returns at most getLimit results. With a virtual key, localRepoKeys restricts the query, and
     * each hit's path is rewritten under the virtual repository.
     */
    private List<GavcSearchResult> doLocalSearch(GavcSearchControls controls, List<String> localRepoKeys,
            @Nullable String virtualRepoKey) {
        VfsQuery query = getBaseQuery(controls, localRepoKeys, virtualRepoKey);
        long limit = getLimit(controls);
        VfsQueryResult queryResult = query.execute(limit);

        List<GavcSearchResult> results = Lists.newArrayList();
        for (VfsQueryRow row : queryResult.getAllRows()) {
            // The query is already capped at limit, and this check also stops the loop once enough
            // rows have passed the filters below.
            if (results.size() >= limit) {
                break;
            }
            ItemInfo item = row.getItem();
            String repoKey = item.getRepoKey();
            // Yields null for keys that are not local, federated or cached; such rows are skipped.
            LocalRepo localRepo = getRepoService().localFederatedOrCachedRepositoryByKey(repoKey);
            if (localRepo != null && isResultAcceptable(item.getRepoPath(), localRepo)) {
                // Module info is read from the real repository path before the item may be
                // replaced by a virtual-path item below.
                ModuleInfo moduleInfo = localRepo.getItemModuleInfo(item.getRelPath());

                if (StringUtils.isNotEmpty(virtualRepoKey)) {
                    // For example, virtual key "v" and rel path "org/a/1.0/a-1.0.jar" give
                    // "v/org/a/1.0/a-1.0.jar". The new item carries only that path.
                    String filePath = String.join("/", virtualRepoKey, item.getRelPath());
                    item = new FileInfoImpl(RepoPathFactory.create(filePath));
                }
                // Files whose path does not resolve to a valid module are left out of the results.
                if (moduleInfo.isValid()) {
                    results.add(new GavcSearchResult(item, moduleInfo));
                }
            }
        }

        return results;
    }

    @VisibleForTesting
    VfsQuery getBaseQuery(GavcSearchControls controls, List<String> localRepoKeys, @Nullable String virtualRepoKey) {
        // The group id is escaped into path form before it is used as the first path filter.
        String groupInput = MavenModelUtils.escapeGroupPath(controls.getGroupId());

        if (StringUtils.isNotEmpty(virtualRepoKey)) {
            // This overwrites the controls' selected repositories with the virtual repository's
            // local keys. The change stays on the controls object after this call returns.
            controls.setSelectedRepoForSearch(localRepoKeys);
        }
        // Group, artifact and version become successive path filters, and only files are expected
        // back.
        VfsQuery query = createQuery(controls).expectedResult(VfsQueryResultType.FILE)
                .addPathFilter(groupInput)
                .addPathFilters(controls.getArtifactId(), controls.getVersion());
        addNodeNameFilter(query, controls);
        addDatesFilter(query, controls);
        // Any requested sort is always by created date.
        addSorting(query, controls, VfsDateFieldName.CREATED.getPropName());
        addCustomPropertyFilter(query, controls);
        addIncludedFolderPathsFilter(query, controls);
        return query;
    }

    private void addIncludedFolderPathsFilter(VfsQuery query, GavcSearchControls controls) {
        Set<String> includedFolderPaths = controls.getIncludedFolderPaths();
        // Skip filtering when paths are null, empty, or only contain default wildcards
        if (CollectionUtils.isNullOrEmpty(includedFolderPaths) || containsOnlyDefaultWildcards(includedFolderPaths)) {
            return;
        }
        query.startGroup();
        for (String folderPath : includedFolderPaths) {
            VfsComparatorType comparatorType = folderPath.contains("*") ? CONTAINS : EQUAL;
            query.prop("node_path")
                    .comp(comparatorType)
                    .val(folderPath)
                    .nextBool(VfsBoolType.OR);
        }
        query.endGroup();
    }

    private boolean containsOnlyDefaultWildcards(Set<String> paths) {
        // Only reached with a non-empty set, so allMatch is never called on an empty set here.
        return paths.stream()
                .allMatch(p -> "*".equals(p) || "**".equals(p));
    }

    private void addCustomPropertyFilter(VfsQuery query, GavcSearchControls controls) {
        // A single key/value property condition is added in its own group. A null value takes the
        // EQUAL branch and is passed on as null.
        if (controls.getIncludedProperty() != null) {
            String value = controls.getIncludedProperty().getValue();
            VfsComparatorType comparatorType = value != null && value.contains("*") ? CONTAINS : EQUAL;
            query.startGroup();
            query.prop(controls.getIncludedProperty().getKey())
                    .comp(comparatorType)
                    .val(value);
            query.endGroup();
        }
    }

    @VisibleForTesting
    void addSorting(VfsQuery query, GavcSearchControls controls, String propertyName) {
        if (StringUtils.isBlank(propertyName)) {
            log.warn("Sorting property name is blank. Ignoring sorting.");
            return;
        }
        if (controls.getSortDirection() == Direction.NONE) {
            log.debug("Sorting direction is NONE. Ignoring sorting.");
        } else if (controls.getSortDirection() == Direction.ASC) {
            log.debug("Sorting ascending by property {}", propertyName);
            query.orderByAscending(propertyName);
        } else if (controls.getSortDirection() == Direction.DESC) {
            log.debug("Sorting descending by property {}", propertyName);
            query.orderByDescending(propertyName);
        }
    }


    @VisibleForTesting
    VfsQuery addNodeNameFilter(VfsQuery query, GavcSearchControls controls) {
        String classifier = controls.getClassifier();
        List<String> extensions = controls.getExtensions();

        if (StringUtils.isNotBlank(classifier)) {
            String namePattern = "*-" + classifier + "*";
            if (CollectionUtils.isNullOrEmpty(extensions)) {
                query.startGroup().name(namePattern).endGroup();
                return query;
            }
            addExtensionFilters(query, namePattern, extensions);
        } else if (!CollectionUtils.isNullOrEmpty(extensions)) {
            addExtensionFilters(query, "*", extensions);
        }

        return query;
    }

    private void addExtensionFilters(VfsQuery query, String namePattern, List<String> extensions) {
        // An empty list adds nothing, rather than an empty group.
        if (!extensions.isEmpty()) {
            query.startGroup();
            for (String ext : extensions) {
                query.name(namePattern + "." + ext).nextBool(VfsBoolType.OR);
            }
            query.endGroup();
        }
    }

    /**
     * Adds date filters for the created, lastModified and lastDownloaded dates, grouped together when any is set.
     *
     * @param query       The base query.
     * @param controls    Should contain the client inputs
     */
    @VisibleForTesting
    void addDatesFilter(VfsQuery query, GavcSearchControls controls) {
        // Tracks whether the shared group has been opened, so that all set date filters sit in one
        // group that is opened once and closed once. Values of zero or less mean the filter is
        // unset.
        boolean startGroup = false;
        if (controls.getCreateBefore() > 0) {
            startGroup = isShouldUseGroupForDate(query, startGroup);
            addDateFilter(query, controls.getCreateBefore(), VfsDateFieldName.CREATED.getPropName());
        }

        if (controls.getLastModifiedBefore() > 0) {
            startGroup = isShouldUseGroupForDate(query, startGroup);
            addDateFilter(query, controls.getLastModifiedBefore(), VfsDateFieldName.LAST_MODIFIED.getPropName());
        }

        if (controls.getLastDownloadedBefore() > 0) {
            startGroup = isShouldUseGroupForDate(query, startGroup);
            addLastDownloadedDateFilter(query, controls);
        }

        if (startGroup) {
            query.endGroup();
        }
    }

    /**
     * Opens the group only on first use and returns true from then on, so later date filters join
     * the already open group.
     */
    private boolean isShouldUseGroupForDate(VfsQuery query, boolean startGroup) {
        if (!startGroup) {
            query.startGroup();
            startGroup = true;
        }
        return startGroup;
    }

    void addDateFilter(VfsQuery query, long timestamp, String propName) {
        // Repeats the unset check, so callers outside addDatesFilter cannot add a filter for a
        // zero timestamp.
        if (timestamp > 0) {
            query.prop(propName)
                    .comp(useStrictTimestampComparator ? LOWER_THAN : LOWER_THAN_EQUAL)
                    .val(timestamp);
        }
    }

    /**
     * Adds the lastDownloaded filter using the 'or' condition between checking for the remote downloaded date (if the
     * control is specified) and checking for the regular downloaded date.
     *
     * @param query    The base query.
     * @param controls Should contain the client inputs
     */
    private void addLastDownloadedDateFilter(VfsQuery query, GavcSearchControls controls) {
        VfsComparatorType comparatorType = useStrictTimestampComparator ? LOWER_THAN : LOWER_THAN_EQUAL;
        // With no created-date filter, items matched by NONE on the downloaded fields are judged
        // by their created date. Otherwise the created date is already filtered, and each
        // downloaded field becomes "NONE OR before".
        if (controls.getCreateBefore() <= 0) {
            addDownloadedAndRemoteDateFilters(query, controls, comparatorType);
        } else {
            addGroupedFiltersWithNoneComparator(query, comparatorType, controls);
        }
    }

    //will be OR'ed
    private void addDownloadedAndRemoteDateFilters(VfsQuery query, GavcSearchControls controls,
            VfsComparatorType comparatorType) {
        query.startGroup();
        if (controls.isIncludeRemotes()) {
            setDownloadedAndRemoteDateFiltersForIncludedRemotes(query, controls, comparatorType);
        } else {
            // last downloaded before T, OR a nested group where last downloaded is NONE and
            // created is before T.
            query.prop(VfsDateFieldName.LAST_DOWNLOADED.getPropName())
                    .comp(comparatorType)
                    .val(controls.getLastDownloadedBefore())
                    .nextBool(VfsBoolType.OR)
                    .startGroup()
                    .prop(VfsDateFieldName.LAST_DOWNLOADED.getPropName())
                    .comp(VfsComparatorType.NONE)
                    .prop(VfsDateFieldName.CREATED.getPropName())
                    .comp(comparatorType)
                    .val(controls.getLastDownloadedBefore())
                    .endGroup();
        }
        query.endGroup();
    }

    private void setDownloadedAndRemoteDateFiltersForIncludedRemotes(VfsQuery query, GavcSearchControls controls,
            VfsComparatorType comparatorType) {
        // Adds four groups: both downloaded fields before T; remote NONE and downloaded before T;
        // downloaded NONE and remote before T; both NONE and created before T. The first three are
        // linked to the next group by OR.
        String lastDownloadedPropName = VfsDateFieldName.LAST_DOWNLOADED.getPropName();
        String lastRemoteDownloadedPropName = VfsDateFieldName.LAST_REMOTE_DOWNLOADED.getPropName();
        long lastDownloadedBefore = controls.getLastDownloadedBefore();
        addDownloadedAndRemoteDateFilters(query, comparatorType, lastDownloadedPropName,
                lastDownloadedBefore, lastRemoteDownloadedPropName);
        addNoneComparatorAndDateFilterGroup(query, comparatorType, lastRemoteDownloadedPropName,
                lastDownloadedPropName, lastDownloadedBefore, VfsBoolType.OR);
        addNoneComparatorAndDateFilterGroup(query, comparatorType, lastDownloadedPropName,
                lastRemoteDownloadedPropName, lastDownloadedBefore, VfsBoolType.OR);
        addNoneComparatorAndDateFilterGroup(query, comparatorType, lastDownloadedPropName,
                lastRemoteDownloadedPropName, lastDownloadedBefore);
    }

    private void addNoneComparatorAndDateFilterGroup(VfsQuery query, VfsComparatorType comparatorType,
            String firstDateFieldName, String secondDateFieldName, long lastDownloadedBefore) {
        // The last group takes no trailing bool, because nothing follows it inside the enclosing
        // group.
        query.startGroup()
                .prop(firstDateFieldName)
                .comp(VfsComparatorType.NONE)
                .prop(secondDateFieldName)
                .comp(VfsComparatorType.NONE)
                .prop(VfsDateFieldName.CREATED.getPropName())
                .comp(comparatorType)
                .val(lastDownloadedBefore)
                .endGroup();
    }

    private void addDownloadedAndRemoteDateFilters(VfsQuery query, VfsComparatorType comparatorType,
            String lastDownloadedPropName, long lastDownloadedBefore, String lastRemoteDownloadedPropName) {
        // Both the local and the remote downloaded date are compared to the same cutoff inside one
        // group, and that group is linked by OR to what follows.
        query.startGroup()
                .prop(lastDownloadedPropName)
                .comp(comparatorType)
                .val(lastDownloadedBefore)
                .prop(lastRemoteDownloadedPropName)
                .comp(comparatorType)
                .val(lastDownloadedBefore).endGroup(VfsBoolType.OR);
    }

    private void addNoneComparatorAndDateFilterGroup(VfsQuery query, VfsComparatorType comparatorType,
            String noneDateFieldName, String dateFieldName, long lastDownloadedBefore, VfsBoolType vfsBoolType) {
        // Pairs a NONE check on one field with a cutoff on the other. The caller passes OR to link
        // it to the next group.
        query.startGroup()
                .prop(noneDateFieldName)
                .comp(VfsComparatorType.NONE)
                .prop(dateFieldName)
                .comp(comparatorType)
                .val(lastDownloadedBefore)
                .endGroup(vfsBoolType);
    }


    private void addGroupedFiltersWithNoneComparator(VfsQuery query, VfsComparatorType comparatorType,
            GavcSearchControls control) {
        // The downloaded check always gets its own group, and the remote-downloaded group is added
        // only when remotes are included.
        query.startGroup();
        addDateFilterWithNoneOrComparator(query, comparatorType, control.getLastDownloadedBefore(),
                VfsDateFieldName.LAST_DOWNLOADED.getPropName());
        query.endGroup();
        if (control.isIncludeRemotes()) {
            query.startGroup();
            addDateFilterWithNoneOrComparator(query, comparatorType, control.getLastDownloadedBefore(),
                    VfsDateFieldName.LAST_REMOTE_DOWNLOADED.getPropName());
            query.endGroup();
        }
    }

    private void addDateFilterWithNoneOrComparator(VfsQuery query, VfsComparatorType comparatorType,
            long lastDownloadedBefore, String downloadedPropName) {
        // Adds "field NONE OR field before cutoff" with the given comparator.
        query.prop(downloadedPropName)
                .comp(VfsComparatorType.NONE)
                .nextBool(VfsBoolType.OR)
                .prop(downloadedPropName)
                .comp(comparatorType)
                .val(lastDownloadedBefore);
    }

    private Set<GavcSearchResult> doRemoteSearch(GavcSearchControls controls, String repoKey,
            @Nullable String virtualRepoKey) {
        // Returns an empty set when group or artifact is missing, because the browse URL is built
        // from them.
        Set<GavcSearchResult> results = new LinkedHashSet<>();
        if (!canSearchRemote(controls)) {
            return results;
        }

        // The cast relies on the caller having resolved this key as a remote repository.
        HttpRepo repo = (HttpRepo) getRepoService().remoteRepositoryByKey(repoKey);

        String groupId = MavenModelUtils.escapeGroupPath(controls.getGroupId());
        String artifactId = controls.getArtifactId();
        String version = controls.getVersion();

        // The browse URL is the repository URL without trailing slashes, joined to the layout's
        // base path for group, artifact and version.
        String url = getRemoteSearchUrl(repo, groupId, artifactId, version);
        try {
            List<RemoteItem> items = repo.getChildUrls(url);
            // Without a version, each non-file child is treated as a version folder and listed one
            // level deeper. With a version, the first listing already holds the files.
            if (StringUtils.isEmpty(version)) {
                for (RemoteItem item : items) {
                    String itemUrl = item.getUrl();
                    if (itemUrl.matches(FILE_EXT_RE)) {
                        continue;
                    }
                    List<RemoteItem> versionItems = repo.getChildUrls(itemUrl);
                    results.addAll(aggregateResults(versionItems, repo, virtualRepoKey));
                }
            } else {
                results.addAll(aggregateResults(items, repo, virtualRepoKey));
            }
        } catch (RemoteRequestException e) {
            // Both failures are logged and end the walk. Results gathered before the failure are
            // still returned.
            log.debug("Failed to fetch items for Maven remote repository: {}", repo.getUrl(), e);
        } catch (IOException e) {
            log.error("Failed to fetch items for Maven remote repository: {} - {}", repo.getUrl(), e.getMessage());
        }

        return results;
    }

    private Set<GavcSearchResult> doVirtualSearch(GavcSearchControls controls, VirtualRepo repo) {
        // Resolved remotes are browsed by key, while resolved local, federated and cached
        // repositories feed one query limited to their keys.
        List<String> remotes = repo.getResolvedRemoteRepos().stream().map(Repo::getKey).toList();
        List<String> locals = repo.getResolvedLocalFederatedAndCachedRepos()
                .stream().map(Repo::getKey).toList();
        // Local results come first and carry the virtual repository's key in their paths. Remote
        // results are rewritten the same way in aggregateResults.
        Set<GavcSearchResult> results = new LinkedHashSet<>(doLocalSearch(controls, locals, repo.getKey()));
        remotes.forEach(key -> results.addAll(doRemoteSearch(controls, key, repo.getKey())));

        return results;
    }

    private Set<GavcSearchResult> doSpecificSearch(GavcSearchControls controls, List<String> repos) {
        Set<GavcSearchResult> extendedResults = new LinkedHashSet<>();
        repos.forEach(repoKey -> {
            // Virtual lookup comes first. Keys that are neither virtual nor remote add nothing,
            // because local repositories are already covered by the local search.
            VirtualRepo virtualRepo = getRepoService().virtualRepositoryByKey(repoKey);
            if (virtualRepo != null) {
                extendedResults.addAll(doVirtualSearch(controls, virtualRepo));
            } else if (getRepoService().remoteRepositoryByKey(repoKey) != null) {
                extendedResults.addAll(doRemoteSearch(controls, repoKey, null));
            }
        });

        return extendedResults;
    }

    private Set<GavcSearchResult> aggregateResults(List<RemoteItem> items, HttpRepo repo,
            @Nullable String virtualRepoKey) {
        Set<GavcSearchResult> results = new LinkedHashSet<>();

        // Results found through a virtual repository are placed under the virtual key instead of
        // the remote key.
        String repoKey = StringUtils.isNotEmpty(virtualRepoKey) ? virtualRepoKey : repo.getKey();
        RepoLayout repoLayout = repo.getDescriptor().getRepoLayout();

        items.forEach(item -> {
            String url = item.getUrl();
            if (url.matches(EXCLUDED_FILES)) {
                return;
            }
            // Strips the first occurrence of the repository URL to get the relative path. For
            // example, "<repo-url>/org/a/1.0/a-1.0.jar" with repo URL "<repo-url>/" gives
            // "org/a/1.0/a-1.0.jar".
            String relPath = StringUtils.replaceOnce(url, repo.getUrl(), "");
            String filePath = String.join("/", repoKey, relPath);
            FileInfoImpl impl = new FileInfoImpl(RepoPathFactory.create(filePath));
            // Unlike the local search, module info here is not checked for validity before a
            // result is added.
            ModuleInfo moduleInfo = ModuleInfoUtils.moduleInfoFromArtifactPath(relPath, repoLayout);
            results.add(new GavcSearchResult(impl, moduleInfo));
        });

        return results;
    }

    private boolean canSearchRemote(GavcSearchControls controls) {
        String groupId = controls.getGroupId();
        // Both group and artifact are required, and a missing version is allowed and triggers the
        // version-folder walk.
        if (StringUtils.isEmpty(groupId)) {
            log.info("Group id parameter is mandatory for remote repository search");
            return false;
        }

        String artifactId = controls.getArtifactId();
        if (StringUtils.isEmpty(artifactId)) {
            log.info("Artifact id parameter is mandatory for remote repository search");
            return false;
        }

        return true;
    }

    private String getRemoteSearchUrl(HttpRepo repo, String groupId, String artifactId, String version) {
        RepoLayout repoLayout = repo.getDescriptor().getRepoLayout();
        // Only group, artifact and version are filled in; the other fields stay null, and the
        // layout derives the base path from these three.
        ModuleInfo moduleInfo = new ModuleInfo(groupId, artifactId, version, null, null, null, null, null, null);
        String baseItemPath = ModuleInfoUtils.constructBaseItemPath(moduleInfo, repoLayout);

        return String.join("/", PathUtils.trimTrailingSlashes(repo.getUrl()), baseItemPath);
    }

}
