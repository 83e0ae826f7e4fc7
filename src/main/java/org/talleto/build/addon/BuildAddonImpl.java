/*
 * Carries out build operations: retention that deletes old build runs by date and by count,
 * finding a build's artifacts by path patterns or by request filters and packing them into an
 * archive, comparing two builds, and creating build-info repositories for projects. Most work is
 * handed to the internal build service. Every artifact query first picks one build repo and then
 * resolves a run through getBuildByNameAndNumber. That lookup accepts LATEST, LAST_RELEASE, a
 * status or an exact number. The found files are narrowed by read permission and repo, and can
 * then be written into a temp directory and archived. Retention and repo setup run their
 * permission and system-identity steps before any change is made.
 */
package org.talleto.build.addon;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.jfrog.build.api.BuildRunComparators;
import com.jfrog.build.api.BuildWrapper;
import com.jfrog.build.api.model.diff.BuildsDiffArtifactModel;
import com.jfrog.build.api.model.diff.BuildsDiffBaseFileModel;
import com.jfrog.build.api.model.diff.BuildsDiffDependencyModel;
import com.jfrog.build.api.model.diff.BuildsDiffPropertyModel;
import com.jfrog.build.api.model.diff.BuildsDiffStatus;
import com.jfrog.build.api.rest.artifacts.BuildArtifactsRequest;
import com.jfrog.build.api.rest.diff.BuildsDiff;
import com.jfrog.build.model.BuildPatternArtifactsRequestWithRepo;
import com.jfrog.build.model.BuildRun;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.PropertiesAddon;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.search.ItemSearchResults;
import org.talleto.api.search.SearchService;
import org.talleto.api.search.property.PropertySearchControls;
import org.talleto.api.search.property.PropertySearchResult;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.SecurityService;
import org.talleto.build.addon.diff.BuildsComparator;
import org.talleto.build.model.ArtifactoryBuildArtifact;
import org.talleto.build.model.ProducedBy;
import org.talleto.build.model.UsedBy;
import org.talleto.build.service.InternalBuildService;
import org.talleto.build.utils.BuildServiceUtils;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.model.LocalConfig;
import org.talleto.model.RepoConfig;
import org.talleto.projects.ProjectsService;
import org.talleto.projects.ProjectsUtils;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.system.SystemRepoConfigFactory;
import org.talleto.repo.system.SystemRepos;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.ForbiddenException;
import org.talleto.util.PathMatcher;
import org.jfrog.access.client.project.ProjectResourceEntity;
import org.jfrog.access.common.ResourceType;
import org.jfrog.build.api.Build;
import org.jfrog.build.api.BuildRetention;
import org.jfrog.build.api.builder.dependency.PatternArtifactBuilder;
import org.jfrog.build.api.dependency.BuildPatternArtifacts;
import org.jfrog.build.api.dependency.Pattern;
import org.jfrog.build.api.dependency.PatternArtifact;
import org.jfrog.build.api.dependency.PatternResult;
import org.jfrog.common.ArchiveUtils;
import org.jfrog.common.archive.ArchiveType;
import org.jfrog.storage.binstore.utils.TmpFileHelper;
import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component whose only fields are the service references set by the setters below, so each
 * call works only from its arguments and those services.
 */
@Component
@Slf4j
public class BuildAddonImpl implements BuildAddon {

    private AddonsManager addonsManager;
    private InternalRepositoryService internalRepositoryService;
    private SearchService searchService;
    private InternalBuildService buildService;
    private AuthorizationService authService;
    private SecurityService securityService;
    private ProjectsService projectsService;
    private SystemRepoConfigFactory systemRepoConfigFactory;

    @Autowired
    public void setAddonsManager(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    @Autowired
    public void setInternalRepositoryService(InternalRepositoryService internalRepositoryService) {
        this.internalRepositoryService = internalRepositoryService;
    }

    @Autowired
    public void setSystemRepoConfigFactory(SystemRepoConfigFactory systemRepoConfigFactory) {
        this.systemRepoConfigFactory = systemRepoConfigFactory;
    }

    @Autowired
    public void setSearchService(SearchService searchService) {
        this.searchService = searchService;
    }

    @Autowired
    public void setBuildService(InternalBuildService buildService) {
        this.buildService = buildService;
    }

    @Autowired
    public void setAuthService(AuthorizationService authService) {
        this.authService = authService;
    }

    @Autowired
    public void setSecurityService(SecurityService securityService) {
        this.securityService = securityService;
    }

    @Autowired
    @SuppressWarnings({"UnusedParameters", "EmptyMethod"})
    public void setCentralConfigService(CentralConfigService centralConfigService) {
    }

    @Autowired
    public void setProjectsService(ProjectsService projectsService) {
        this.projectsService = projectsService;
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public Set<ArtifactoryBuildArtifact> getBuildArtifactsFileInfosWithFallback(BuildWrapper buildWrapper,
            List<String> reposToSearch) {
        // Returns the service's set as it is when it has entries; when it is empty a new HashSet
        // is returned in its place.
        Set<ArtifactoryBuildArtifact> infos = buildService.getBuildArtifactsFileInfos(buildWrapper, true,
                reposToSearch, null);
        if (infos.isEmpty()) {
            return Sets.newHashSet();
        }
        return infos;
    }

    /**
     * Handles the rename of the build.name property on all artifacts carrying the old build name
     */
    @Override
    @Deprecated(forRemoval = true)
    public void renameBuildNameProperty(String from, String to, @Nonnull String buildRepo) {
        PropertiesAddon propertiesAddon = addonsManager.addonByType(PropertiesAddon.class);

        PropertySearchControls controls = new PropertySearchControls();
        // Turning the limit off makes one unbounded search that returns every item whose
        // build.name property has the value from.
        controls.setLimitSearchResults(false);
        controls.put("build.name", from, false);
        ItemSearchResults<PropertySearchResult> results = searchService.searchProperty(controls);
        // A single Property named build.name is shared by every artifact; only the new value to is
        // passed on each call.
        Property property = new Property();
        property.setName("build.name");

        List<PropertySearchResult> searchResults = results.getResults();
        // With no matches nothing is written and only a warning is logged.
        if (searchResults.isEmpty()) {
            log.warn("Could not find artifacts with build name property value of '{}'. No properties were renamed.",
                    from);
            return;
        }
        for (PropertySearchResult propertySearchResult : searchResults) {
            RepoPath path = propertySearchResult.getItemInfo().getRepoPath();
            // The old value is deleted before the new one is added. Any exception from either call
            // is logged, and the loop goes on with the next artifact, so one failure does not stop
            // the rename.
            try {
                propertiesAddon.deleteProperty(path, "build.name");
                propertiesAddon.addProperty(path, null, property, to);
                log.debug("Renamed build name properties from '{}' to '{}' for artifact '{}'.", from, to, path.getId());
            } catch (Exception e) {
                log.error("Failed to rename build name properties of artifact '{}' from '{}' to '{}'.", path.getId(),
                        from, to);
            }
        }
        log.info("Renamed artifact build name properties from '{}' to '{}'.", from, to);
    }

    @Override
    public BasicStatusHolder discardOldBuilds(String buildName, String buildRepo, BuildRetention buildRetention,
                                              boolean async) {
        // Check if build retention is disabled by configuration
        BasicStatusHolder multiStatusHolder = new BasicStatusHolder();
        // When the retention constant is off, nothing is deleted and the returned holder carries a
        // warning with code 400. Logging on the holder is turned off before that warning is added.
        if (!ConstantValues.buildRetentionEnabled.getBoolean()) {
            log.debug("Unable to execute Build Retention for build '{}' from '{}' repo. Build Retention is disabled.",
                    buildName, buildRepo);
            multiStatusHolder.setActivateLogging(false);
            multiStatusHolder.warn("Unable to execute Build Retention for build '" + buildName +
                            "'. Build Retention is disabled.",
                    400, log);
            return multiStatusHolder;
        }

        // The date rule and the count rule are independent, and a retention with both runs the
        // date pass first. A count of 0 passes the check below and keeps no deletable runs, while
        // -1 or lower skips the count pass.
        if (buildRetention.getMinimumBuildDate() != null) {
            discardOldBuildsByDate(buildName, buildRepo, buildRetention, multiStatusHolder, async);
        }
        if (buildRetention.getCount() > -1) {
            discardOldBuildsByCount(buildName, buildRepo, buildRetention, multiStatusHolder, async);
        }
        return multiStatusHolder;
    }

    private void discardOldBuildsByDate(String buildName, String buildRepo, BuildRetention buildRetention,
                                        BasicStatusHolder status, boolean async) {
        // Both the minimum and each run's start are cut to midnight in the default zone, so runs
        // are compared by calendar day. With a minimum of 10:00 on day D, a run started at 08:00
        // on D is not before D and is kept, while a run from the day before is deleted.
        DateMidnight minimumBuildDate =
                new DateTime(buildRetention.getMinimumBuildDate()).toDateMidnight();
        log.debug("Discarding builds older than {}", minimumBuildDate);

        //First check if user has permissions
        if (!isUserPermittedToDeleteBuilds(buildName, buildRepo)) {
            warnUserNotPermittedToDeleteBuilds(buildName, buildRepo);
            return;
        }
        // Retrieve all the build runs for the given build name.
        Set<BuildRun> buildRuns = buildService.searchBuildsByNameInternally(buildName, buildRepo);
        for (BuildRun buildRun : buildRuns) {
            log.debug("Checking if build '{}' '{}' from {} repo should be discarded", buildRun.getName(),
                    buildRun.getNumber(), buildRun.getBuildRepo());
            // Promoted or pinned runs are never deleted by date, however old they are.
            if (isBuildPromotedOrPinned(buildRetention, buildRun)) {
                continue; //move to next build run
            }

            //Compare dates
            if (new DateTime(buildRun.getStartedDate()).toDateMidnight().isBefore(minimumBuildDate)) {
                //Delete the build run since it's older then the given minimum date
                log.info("Removing build '{}' that was started at '{}' from {} repo", buildRun.getName(),
                        buildRun.getStarted(), buildRun.getBuildRepo());
                doDeleteBuild(buildRun, buildRetention.isDeleteBuildArtifacts(), async, status);
            }
        }
        log.debug("Done discarding old builds by date");
    }

    private void discardOldBuildsByCount(String buildName, String buildRepo, BuildRetention discard,
                                         BasicStatusHolder status, boolean async) {
        // Only matters for direct calls, since discardOldBuilds calls this method only when the
        // count is 0 or more.
        if (discard.getCount() < 0) {
            log.debug("Negative count received '{}', ignoring retention count.", discard.getCount());
            return;
        }
        log.debug("Discarding old build by count ({})", discard.getCount());
        //First check if user has permissions
        if (!isUserPermittedToDeleteBuilds(buildName, buildRepo)) {
            warnUserNotPermittedToDeleteBuilds(buildName, buildRepo);
            return;
        }

        // Retrieve all the build runs for the given build name.
        Set<BuildRun> buildRuns = buildService.searchBuildsByNameInternally(buildName, buildRepo);

        // Do nothing if number of build runs is less than count to keep
        if (buildRuns.size() < discard.getCount()) {
            log.debug("Found {} build runs which is less than {}. Not discarding any builds.", buildRuns.size(),
                    discard.getCount());
            return;
        }

        // Save all the build runs that can be removed in a list.
        List<BuildRun> discardCandidates = Lists.newArrayList();

        for (BuildRun candidate : buildRuns) {
            log.debug("Checking if build '{}' '{}' from {} repo should be discarded", candidate.getName(),
                    candidate.getNumber(), candidate.getBuildRepo());
            if (isBuildPromotedOrPinned(discard, candidate)) {
                continue; //move to next build run
            }
            discardCandidates.add(candidate);
        }

        // Sort the build runs that can be removed by start date in descending order
        Comparator<BuildRun> comparator =
                Collections.reverseOrder(BuildRunComparators.getBuildStartDateComparator());
        // Newest first, so skipping the first count entries keeps the newest deletable runs, on
        // top of every protected run. Example: a count of 2 with candidates started on days 1, 3
        // and 2 sorts to 3, 2, 1 and deletes only the day 1 run.
        Collections.sort(discardCandidates, comparator);

        // Remove discard.count newest build runs from list.
        // if discard.count = 0, all the build runs will be discarded
        Iterable<BuildRun> buildInfosToDiscard = Iterables.skip(discardCandidates, discard.getCount());

        // Now go through all the build runs that should be removed and delete them
        for (BuildRun buildRun : buildInfosToDiscard) {
            log.info("Removing build '{}' #'{}' from {} repo", buildRun.getName(), buildRun.getNumber(),
                    buildRun.getBuildRepo());
            doDeleteBuild(buildRun, discard.isDeleteBuildArtifacts(), async, status);
        }
        log.debug("Done discarding old builds by count");
    }

    /**
     * Asks the build service for each build name and repo. Both discard passes call it before
     * loading any runs.
     */
    private boolean isUserPermittedToDeleteBuilds(String buildName, String buildRepo) {
        return buildService.canDeleteBuildName(buildName, buildRepo);
    }

    private void warnUserNotPermittedToDeleteBuilds(String buildName, String buildRepo) {
        log.warn("User '{}' is not permitted to delete builds under {} : {}. Skipping deletion of old builds.",
                securityService.currentUsername(), buildRepo, buildName);
    }

    /**
     * Failures are caught one run at a time. The message goes into the status holder as an error
     * and the full exception is logged, so the rest of the pass still runs.
     */
    private void doDeleteBuild(BuildRun buildRun, boolean deleteArtifacts, boolean async, BasicStatusHolder status) {
        try {
            buildService.deleteBuildNumberByRetention(buildRun, deleteArtifacts, async, status);
        } catch (Exception e) {
            status.error(String.format("Deleting build %s #%s failed: %s",
                    buildRun.getName(), buildRun.getNumber(), e.getMessage()), log);
            log.error("Error while deleting build {} #{} from {} repo: {}",
                    buildRun.getName(), buildRun.getNumber(), buildRun.getBuildRepo(), e.getMessage(), e);
        }
    }

    /**
     * Promotion is tested before pinning, so a run that is both is logged as promoted. A run
     * counts as promoted when its release status is not blank.
     */
    private boolean isBuildPromotedOrPinned(BuildRetention buildRetention, BuildRun buildRun) {
        if (buildToDiscardWasPromoted(buildRun)) {
            log.info("Build '{}' '{}' from {} repo will not be discarded since it has been promoted in it's past.",
                    buildRun.getName(), buildRun.getNumber(), buildRun.getBuildRepo());
            return true;//Do not discard this build
        }
        if (buildToDiscardIsPinned(buildRun, buildRetention)) {
            log.info("Build '{}' '{}' from {} repo will not be discarded since it is pinned", buildRun.getName(),
                    buildRun.getNumber(), buildRun.getBuildRepo());
            return true;//Do not discard this build
        }
        return false;
    }

    @Override
    public BuildPatternArtifacts getBuildPatternArtifacts(@Nonnull BuildPatternArtifactsRequestWithRepo buildPatternArtifactsRequest,
            final String servletContextUrl) {
        String buildName = buildPatternArtifactsRequest.getBuildName();
        String buildNumber = buildPatternArtifactsRequest.getBuildNumber();

        // The request's repo and project are reduced to one build repo, and the lookup below
        // searches only that repo.
        String buildRepo = buildService.getPreferredBuildRepo(buildPatternArtifactsRequest.getBuildRepo(),
                buildPatternArtifactsRequest.getProject());

        // A null status is passed, so the number alone picks the lookup: LATEST, LAST_RELEASE or
        // an exact number. The number must not be null, because the lookup calls equals on it.
        BuildWrapper buildWrapper = getBuildByNameAndNumber(buildName, buildNumber, null, buildRepo);
        if (buildWrapper != null && buildWrapper.isBuildExist()) {
            Build build = buildWrapper.getBuild();

            // Without basic read access the method returns null, the same result as a missing
            // build, so callers cannot tell the two apart.
            if (!buildService.isBuildBasicRead(buildName, buildNumber, build.getStarted(), buildWrapper.getBuildRepo())) {
                //No READ permissions
                return null;
            }

            BuildPatternArtifacts buildPatternArtifacts = new BuildPatternArtifacts(buildName, build.getNumber(), build.getStarted(), build.getUrl());

            // All of the build's artifacts are loaded once with no repo limit. Each pattern is
            // then matched against this same set in memory.
            Set<FileInfo> fileInfos = Sets.newHashSet(BuildServiceUtils.toFileInfoList(getBuildArtifactsFileInfosWithFallback(buildWrapper, null)));
            for (Pattern pattern : buildPatternArtifactsRequest.getPatterns()) {
                //support aql pattern
                String patternStr = pattern.getPattern().replaceFirst(":", "/");
                // One result is added for each pattern, in the request's order, even when it
                // matches nothing.
                buildPatternArtifacts.addPatternResult(
                        getPatternResult(servletContextUrl, fileInfos, patternStr)
                );
            }
            return buildPatternArtifacts;
        }
        return null;
    }

    /**
     * Filter fileInfos by patternStr and create PatternResult
     *
     * @param servletContextUrl - servlet context base url
     * @param fileInfos         - collections of file infos
     * @param patternStr        - pattern for filter infos
     * @return PatternResult
     */
    private PatternResult getPatternResult(String servletContextUrl, Set<FileInfo> fileInfos, String patternStr) {
        // Null entries are dropped before matching. Each file is tested as repoKey/relPath, for
        // example libs/org/a/1.0/a.jar, and each match becomes an artifact whose uri is that same
        // string.
        return new PatternResult(
                fileInfos.stream().filter(Objects::nonNull)
                        .filter(fileInfo -> PathMatcher.matches(patternStr, fileInfo.getRepoKey() + "/" + fileInfo.getRelPath()))
                        .map(fileInfo -> toPatternArtifact(servletContextUrl, fileInfo))
                        .collect(Collectors.toList())
        );
    }

    /**
     * Data conversion. FileInfo -> PatternArtifact
     *
     * @param servletContextUrl - servlet context base url
     * @param fileInfo          - info for file
     * @return PatternArtifact
     */
    private PatternArtifact toPatternArtifact(String servletContextUrl, FileInfo fileInfo) {
        // lastModified is read as epoch milliseconds and wrapped in a Date. The base URL passed in
        // is set unchanged on every artifact.
        return new PatternArtifactBuilder()
                .artifactoryUrl(servletContextUrl)
                .uri(fileInfo.getRepoKey() + "/" + fileInfo.getRelPath())
                .sha1(fileInfo.getSha1())
                .size(fileInfo.getSize())
                .lastModifiedDate(new Date(fileInfo.getLastModified()))
                .build();

    }

    @Override
    public Map<FileInfo, String> getBuildArtifacts(BuildArtifactsRequest buildArtifactsRequest) {
        String buildName = buildArtifactsRequest.getBuildName();
        String buildNumber = buildArtifactsRequest.getBuildNumber();
        String buildStatus = buildArtifactsRequest.getBuildStatus();

        String buildRepo = buildService.getPreferredBuildRepo(buildArtifactsRequest.getBuildRepo(), buildArtifactsRequest.getProject());

        // An explicit build number wins over a build status. When both are blank the wrapper stays
        // null, no lookup is made and the method returns null.
        BuildWrapper buildWrapper = null;
        if (StringUtils.isNotBlank(buildNumber)) {
            buildWrapper = getBuildByNameAndNumber(buildName, buildNumber, null, buildRepo);
        } else if (StringUtils.isNotBlank(buildStatus)) {
            // The status is passed both as the number and as the status. Example: the status
            // Released matches neither LATEST nor LAST_RELEASE, so it is looked up as the latest
            // run with that status. A status of LATEST would take the first branch instead.
            buildWrapper = getBuildByNameAndNumber(buildName, buildStatus, buildStatus, buildRepo);
        }

        if (buildWrapper != null && buildWrapper.isBuildExist()) {
            Build build = buildWrapper.getBuild();

            // Unlike getBuildPatternArtifacts, missing read access here throws ForbiddenException
            // to the caller instead of returning null.
            if (!buildService.isBuildBasicRead(build.getName(), build.getNumber(), build.getStarted(), buildWrapper.getBuildRepo())) {
                //No READ permissions
                throw new ForbiddenException(String.format("User is not authorized to access build %s:%s artifacts",
                    build.getName(), build.getNumber()));
            }

            // The files are narrowed in three steps, in this order. First the service lookup is
            // limited to the requested repos, then files the current user cannot read are dropped,
            // then files outside the requested repo keys are dropped. The resolver pairs each
            // remaining file with a string that getBuildArtifactsArchive uses as its relative path
            // inside the archive.
            Set<FileInfo> fileInfos = Sets.newHashSet(BuildServiceUtils.toFileInfoList(getBuildArtifactsFileInfosWithFallback(buildWrapper, buildArtifactsRequest.getRepos())));
            fileInfos = filterByReadPermissions(fileInfos);
            fileInfos = filterByRepoKeys(fileInfos, buildArtifactsRequest.getRepos());

            return BuildArtifactsMappingsResolver.resolve(fileInfos, buildArtifactsRequest.getMappings());
        }

        log.debug("Couldn't find build {} from {} repo", buildName, buildRepo);
        return null;
    }

    @Override
    public File getBuildArtifactsArchive(BuildArtifactsRequest buildArtifactsRequest) throws IOException {
        Map<FileInfo, String> buildArtifacts = getBuildArtifacts(buildArtifactsRequest);
        // Null covers a missing build, an unreadable one or a request with no number and no
        // status; empty covers a build whose files were all filtered out. In either case no temp
        // files are made.
        if (buildArtifacts == null || buildArtifacts.isEmpty()) {
            log.debug("Skipping build artifacts archive, no results found.");
            return null;
        }

        ArtifactoryHome artifactoryHome = ContextHelper.get().getArtifactoryHome();
        File workTmpDir = artifactoryHome.getTempWorkDir();
        // The cleaned-up name is used only as a prefix for the temp helper, which makes both the
        // staging directory and the archive file from it.
        String archiveDirName = getUniqueBuildArtifactsArchiveDirName(buildArtifactsRequest);
        // The helper's path becomes an empty directory: whatever is at that path is deleted, then
        // the directory is created fresh.
        File archiveTmpDir = TmpFileHelper.createTempFile(workTmpDir, archiveDirName + "_", null, null);
        FileUtils.deleteDirectory(archiveTmpDir);
        log.info("Creating build artifacts temp archive directory: {}", archiveTmpDir.getAbsolutePath());
        FileUtils.forceMkdir(archiveTmpDir);

        try {
            log.info("Creating build artifacts archive...");
            for (Map.Entry<FileInfo, String> entry : buildArtifacts.entrySet()) {
                ResourceStreamHandle handle = null;
                FileInfo fileInfo = entry.getKey();

                try {
                    handle = internalRepositoryService.getResourceStreamHandle(fileInfo.getRepoPath());
                    // Files whose handle reports a size of 0 or less are skipped and left out of
                    // the archive. Each handle is closed in the finally block even when the copy
                    // throws, and such an exception ends the whole archive.
                    if (handle.getSize() > 0) {
                        // The target is resolved inside the staging directory before anything is
                        // written. An entry path that leads outside it throws BadRequestException
                        // and stops the archive.
                        File file = resolveArchiveEntryFile(archiveTmpDir, entry.getValue());
                        FileUtils.copyInputStreamToFile(handle.getInputStream(), file);
                    }
                } finally {
                    IOUtils.closeQuietly(handle);
                }
            }

            ArchiveType archiveType = buildArtifactsRequest.getType();
            // The archive is a separate temp file whose suffix comes from the archive type. It is
            // kept apart from the staging directory removed below and is returned to the caller,
            // since this method does not delete it.
            File archiveFile = TmpFileHelper.createTempFile(workTmpDir, archiveDirName + "_", null,
                    "." + archiveType.value());
            ArchiveUtils.archive(archiveTmpDir, archiveFile, true, archiveType);
            log.info("Finished archiving build artifacts: '{}'", archiveFile.getAbsolutePath());
            return archiveFile;
        } finally {
            log.info("Deleting build artifacts temp archive directory.");
            FileUtils.deleteDirectory(archiveTmpDir);
        }
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before the check. The base gets a
     * trailing separator, so a sibling such as /tmp/arc2 cannot pass for /tmp/arc. Example: base
     * /tmp/arc with ../x.jar resolves to /tmp/x.jar and is rejected. A path that resolves to the
     * base itself, such as ".", is rejected too.
     */
    @VisibleForTesting
    @NonNull
    static File resolveArchiveEntryFile(
            @NonNull File archiveTmpDir,
            @NonNull String relativePath) throws IOException {
        File baseDir = archiveTmpDir.getCanonicalFile();
        File resolvedFile = new File(baseDir, relativePath).getCanonicalFile();
        String basePathString = baseDir.getPath() + File.separator;
        if (!resolvedFile.getPath().startsWith(basePathString)) {
            throw new BadRequestException("Invalid output path included: " + relativePath);
        }
        return resolvedFile;
    }

    @Override
    public BuildsDiff getBuildsDiff(Build firstBuild, Build secondBuild) {
        // A new comparator is made for each call. Artifacts, dependencies and properties are
        // compared one kind at a time, and each kind is split into new, updated, unchanged and
        // removed lists on the returned diff.
        BuildsComparator buildsComparator = new BuildsComparator();
        BuildsDiff buildsDiff = new BuildsDiff();
        addArtifacts(buildsDiff, buildsComparator, firstBuild, secondBuild);
        addDependencies(buildsDiff, buildsComparator, firstBuild, secondBuild);
        addProperties(buildsDiff, buildsComparator, firstBuild, secondBuild);
        return buildsDiff;
    }

    @Override
    public Map<String, RepoPath> mapSha1ToRepoPathOfFileNodes(List<String> buildFileBeanSha1List) {
        return buildService.getFileNodesBySha1(buildFileBeanSha1List);
    }

    /**
     * Both lookups by checksum go straight to the build service, which supplies the returned
     * streams.
     */
    @Override
    public Stream<UsedBy> retrieveDependantBuilds(String sha1, String md5) {
       return buildService.retrieveDependantBuilds(sha1, md5);
    }

    @Override
    public Stream<ProducedBy> retrieveProducedBuilds(String sha1, String md5) {
        return buildService.retrieveProducedBuilds(sha1, md5);
    }

    private void addArtifacts(BuildsDiff buildsDiff, BuildsComparator buildsComparator, Build firstBuild,
            Build secondBuild) {
        List<BuildsDiffBaseFileModel> buildsDiffModels = buildsComparator.compareArtifacts(firstBuild, secondBuild);
        filterAndGetArtifacts(buildsDiff.artifacts.newItems, buildsDiffModels, BuildsDiffStatus.NEW);
        filterAndGetArtifacts(buildsDiff.artifacts.updated, buildsDiffModels, BuildsDiffStatus.UPDATED);
        filterAndGetArtifacts(buildsDiff.artifacts.unchanged, buildsDiffModels, BuildsDiffStatus.UNCHANGED);
        filterAndGetArtifacts(buildsDiff.artifacts.removed, buildsDiffModels, BuildsDiffStatus.REMOVED);
    }

    /**
     * Each model with the given status is cast to the artifact model, so this relies on
     * compareArtifacts returning only artifact models; any other subtype throws
     * ClassCastException. Matches are appended in the comparator's order.
     */
    private void filterAndGetArtifacts(List<BuildsDiffArtifactModel> artifacts,
            List<BuildsDiffBaseFileModel> buildsDiffModels, final BuildsDiffStatus status) {
        Iterable<BuildsDiffBaseFileModel> newFilter = buildsDiffModels.stream()
                .filter(input -> status.equals(input.getStatus())).collect(Collectors.toList());
        for (BuildsDiffBaseFileModel buildsDiffModel : newFilter) {
            artifacts.add((BuildsDiffArtifactModel) buildsDiffModel);
        }
    }

    private void addDependencies(BuildsDiff buildsDiff, BuildsComparator buildsComparator, Build firstBuild,
            Build secondBuild) {
        List<BuildsDiffBaseFileModel> buildsDiffModels = buildsComparator.compareDependencies(firstBuild, secondBuild);
        filterAndGetDependencies(buildsDiff.dependencies.newItems, buildsDiffModels, BuildsDiffStatus.NEW);
        filterAndGetDependencies(buildsDiff.dependencies.updated, buildsDiffModels, BuildsDiffStatus.UPDATED);
        filterAndGetDependencies(buildsDiff.dependencies.unchanged, buildsDiffModels, BuildsDiffStatus.UNCHANGED);
        filterAndGetDependencies(buildsDiff.dependencies.removed, buildsDiffModels, BuildsDiffStatus.REMOVED);
    }

    /**
     * Works like filterAndGetArtifacts but casts to the dependency model, relying on
     * compareDependencies to return only those.
     */
    private void filterAndGetDependencies(List<BuildsDiffDependencyModel> dependencies,
            List<BuildsDiffBaseFileModel> buildsDiffModels, final BuildsDiffStatus status) {
        Iterable<BuildsDiffBaseFileModel> newFilter = buildsDiffModels.stream()
                .filter(input -> status.equals(input.getStatus())).collect(Collectors.toList());
        for (BuildsDiffBaseFileModel buildsDiffModel : newFilter) {
            dependencies.add((BuildsDiffDependencyModel) buildsDiffModel);
        }
    }

    private void addProperties(BuildsDiff buildsDiff, BuildsComparator buildsComparator, Build firstBuild,
            Build secondBuild) {
        List<BuildsDiffPropertyModel> buildsDiffModels = buildsComparator.compareProperties(firstBuild, secondBuild);
        filterAndGetProperties(buildsDiff.properties.newItems, buildsDiffModels, BuildsDiffStatus.NEW);
        filterAndGetProperties(buildsDiff.properties.updated, buildsDiffModels, BuildsDiffStatus.UPDATED);
        filterAndGetProperties(buildsDiff.properties.unchanged, buildsDiffModels, BuildsDiffStatus.UNCHANGED);
        filterAndGetProperties(buildsDiff.properties.removed, buildsDiffModels, BuildsDiffStatus.REMOVED);
    }

    /**
     * No cast is needed because compareProperties already returns property models. The Guava
     * filter is a lazy view that the loop reads once.
     */
    private void filterAndGetProperties(List<BuildsDiffPropertyModel> dependencies,
            List<BuildsDiffPropertyModel> buildsDiffModels, final BuildsDiffStatus status) {
        Iterable<BuildsDiffPropertyModel> newFilter = Iterables
                .filter(buildsDiffModels, input -> status.equals(input.getStatus()));
        for (BuildsDiffPropertyModel buildsDiffModel : newFilter) {
            dependencies.add(buildsDiffModel);
        }
    }

    /**
     * Builds name-number, or name-status when the number is blank, then replaces each run of
     * non-word characters with one underscore. Example: the name my app/core with number 1.0 gives
     * my app/core-1.0, which becomes my_app_core_1_0. The joining hyphen is replaced as well.
     */
    private String getUniqueBuildArtifactsArchiveDirName(BuildArtifactsRequest buildArtifactsRequest) {
        StringBuilder builder = new StringBuilder(buildArtifactsRequest.getBuildName()).append("-");
        String buildNumber = buildArtifactsRequest.getBuildNumber();
        if (StringUtils.isBlank(buildNumber)) {
            builder.append(buildArtifactsRequest.getBuildStatus());
        } else {
            builder.append(buildNumber);
        }

        String buildName = builder.toString();
        return buildName.replaceAll("\\W+", "_");
    }

    /**
     * Nulls are dropped, and each remaining file is kept only if the current user can read its
     * repo path. The result is a new set.
     */
    private Set<FileInfo> filterByReadPermissions(Set<FileInfo> fileInfos) {
        return Sets.newHashSet(Iterables.filter(fileInfos, new Predicate<FileInfo>() {
            @Override
            public boolean apply(@Nullable FileInfo input) {
                return input != null && authService.canRead(input.getRepoPath());
            }
        }));
    }

    /**
     * A null or empty repo list means no limit, and the same set object is returned. Otherwise a
     * new set keeps only files whose repo key is in the list; for example, repos [libs] keeps libs
     * files and drops ext files.
     */
    private Set<FileInfo> filterByRepoKeys(Set<FileInfo> fileInfos, final List<String> reposToSearch) {
        if (reposToSearch == null || reposToSearch.isEmpty()) {
            return fileInfos;
        }
        return Sets.newHashSet(Iterables.filter(fileInfos, new Predicate<FileInfo>() {
            @Override
            public boolean apply(@Nullable FileInfo input) {
                return input != null && reposToSearch.contains(input.getRepoKey());
            }
        }));
    }

    /**
     * Four lookups in a fixed order. LATEST is passed on as the status value itself, and
     * LAST_RELEASE becomes the status Released. Next comes a non-blank explicit status, and only
     * after that an exact number match. buildNumber must not be null. When nothing is found, a
     * warning is logged and null is returned.
     */
    private BuildWrapper getBuildByNameAndNumber(String buildName, String buildNumber, String buildStatus,
            String buildRepo) {
        BuildWrapper build;
        if (buildNumber.equals("LATEST")) {
            build = buildService.getLatestBuildByNameAndStatus(buildName, buildRepo, buildNumber);
        } else if (buildNumber.equals("LAST_RELEASE")) {
            build = buildService.getLatestBuildByNameAndStatus(buildName, buildRepo, "Released");
        } else if (StringUtils.isNotBlank(buildStatus)) {
            build = buildService.getLatestBuildByNameAndStatus(buildName, buildRepo, buildStatus);
        } else {
            build = buildService.getLatestBuildByNameAndNumberInternally(buildName, buildNumber, buildRepo);
        }

        if (build == null) {
            log.warn("Build [{}], number [{}], repo [{}] - no results found, check correctness of build name and " +
                    "build number.", buildName, buildNumber, buildRepo);
            return null;
        }

        return build;
    }

    /**
     * A run is pinned when its number is an exact string match in the retention's keep list, so
     * 1.0 and 1.00 count as different.
     */
    private boolean buildToDiscardIsPinned(BuildRun buildRun, BuildRetention buildRetention) {
        return buildRetention.getBuildNumbersNotToBeDiscarded().contains(buildRun.getNumber());
    }

    private boolean buildToDiscardWasPromoted(BuildRun buildRun) {
        return StringUtils.isNotBlank(buildRun.getReleaseStatus());
    }

    @Override
    public String createProjectRelatedBuildInfoRepo(String projectKey) {
        // The default project always gets the fixed shared repo key, and nothing is created or
        // assigned for it.
        if (ProjectsUtils.isDefaultProject(projectKey)) {
            return "artifactory-build-info";
        }
        // Other projects get projectKey-build-info, so the project proj gives proj-build-info. The
        // repo is created if missing under the system identity rather than the caller's.
        String repoKey = projectKey + "-build-info";
        securityService.doAsSystem(() -> createBuildInfoRepoIfNotExist(repoKey, projectKey));
        return repoKey;
    }

    @VisibleForTesting
    void createBuildInfoRepoIfNotExist(@NonNull String repoKey, @NonNull String project) {
        // An absent key creates a BUILDINFO system repo and attaches it to the project. An
        // existing key is accepted only if it is a local repo of the BuildInfo type; it is then
        // left as it is and not attached again. Anything else under that key throws
        // IllegalArgumentException.
        RepoConfig repoConfig = internalRepositoryService.getRepositoryConfigByKey(repoKey);
        if (repoConfig == null) {
            systemRepoConfigFactory.buildSystemRepo(SystemRepos.SystemRepoConfig.BUILDINFO, repoKey);
            upsertBuildInfoRepoToProject(repoKey, project);
        } else if (!RepoType.BuildInfo.equals(repoConfig.getPackageType()) || !(repoConfig instanceof LocalConfig)) {
            throw new IllegalArgumentException("Repository key " + repoKey + " is already taken");
        }
    }

    @Override
    public void assignBuildInfoRepoToProject(@NonNull String repoKey, @NonNull String projectKey) {
        // Runs the upsert under the system identity, as createProjectRelatedBuildInfoRepo does
        // when it creates a repo.
        securityService.doAsSystem(() -> upsertBuildInfoRepoToProject(repoKey, projectKey));
    }

    private void upsertBuildInfoRepoToProject(@NonNull String repoKey, @NonNull String projectKey) {
        ProjectResourceEntity resource = buildProjectResourceForBuildInfoRepo(repoKey);
        // Registers the repo as a REPO resource of the project through the projects service's
        // upsert.
        projectsService.upsertProjectResource(projectKey, ResourceType.REPO, resource, true);
    }

    /**
     * The resource always carries the fixed environment DEV, with the repo key as its name.
     */
    @NonNull
    private static ProjectResourceEntity buildProjectResourceForBuildInfoRepo(@NonNull String repoKey) {
        return ProjectResourceEntity.builder()
                .environment("DEV")
                .resourceName(repoKey)
                .build();
    }
}
