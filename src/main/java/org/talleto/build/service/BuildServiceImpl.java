/*
 * Serves build queries on top of the build store, the repository service and the authorization
 * service. Runs are looked up in the store by repo, name and number, and the full Build is read
 * from the JSON file at the run's stored path. Read permission on that file, or delete permission
 * on the build name's folder, stands for permission on the build. Build artifacts are matched to
 * stored files by sha1 and by the build's own nodes, and both the artifact listing and retention
 * deletion use that match. Produced-by and used-by queries go through BuildsAql rows and are
 * mapped to model objects.
 */
package org.talleto.build.service;

import com.jfrog.build.acl.util.BuildInfoUtils;
import com.jfrog.build.api.BuildWrapper;
import com.jfrog.build.model.BuildRun;

import jakarta.annotation.Nullable;

import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.build.api.Artifact;
import org.jfrog.build.api.Build;
import org.jfrog.build.api.Module;
import org.jfrog.common.JsonUtils;
import org.springframework.security.concurrent.DelegatingSecurityContextRunnable;
import org.springframework.stereotype.Service;
import org.talleto.api.build.BuildService;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.security.AuthorizationService;
import org.talleto.build.aql.BuildsAql;
import org.talleto.build.model.ArtifactoryBuildArtifact;
import org.talleto.build.model.ProducedBy;
import org.talleto.build.model.UsedBy;
import org.talleto.projects.ProjectsUtils;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.storage.db.build.service.BuildStoreServiceImpl;
import org.talleto.storage.db.build.service.BuildStoreServiceImpl.StoredBuildRun;
import org.talleto.storage.db.fs.entity.Node;

/**
 * The stored builds: runs are found in the build tables, the full build information is read from the
 * run's JSON file in its build-info repository, and permissions are those of that file (read) or of the
 * build name's folder (delete) there.
 */
@Slf4j
@Service
public class BuildServiceImpl implements InternalBuildService, BuildService {

    private final BuildStoreServiceImpl buildStore;
    private final InternalRepositoryService repositoryService;
    private final AuthorizationService authService;
    private final BuildsAql buildsAql;

    public BuildServiceImpl(BuildStoreServiceImpl buildStore, InternalRepositoryService repositoryService,
            AuthorizationService authService, BuildsAql buildsAql) {
        this.buildStore = buildStore;
        this.repositoryService = repositoryService;
        this.authService = authService;
        this.buildsAql = buildsAql;
    }

    @Override
    public Set<ArtifactoryBuildArtifact> getBuildArtifactsFileInfos(BuildWrapper buildWrapper, boolean useFallback,
            @Nullable List<String> sourceRepos, @Nullable List<String> excludedRepos) {
        Build build = buildWrapper.getBuild();
        // Modules with no artifact list are skipped, and the flat list keeps module order.
        List<Artifact> artifacts = build.getModules().stream().map(Module::getArtifacts).filter(Objects::nonNull)
                .flatMap(List::stream).toList();
        // One store query covers all sha1s; artifacts without a sha1 are left out of it and can
        // match only through the fallback.
        Map<String, List<Node>> bySha1 = buildStore.selectDependencyNodesBySha1(
                artifacts.stream().map(Artifact::getSha1).filter(Objects::nonNull).toList());
        Map<Long, Node> tagged = new LinkedHashMap<>();
        // The nodes of this build run, keyed by node id; the LinkedHashMap keeps the store's
        // order, which decides what the fallback picks first.
        buildStore.findNodesOfBuild(build.getName(), build.getNumber()).forEach(node -> tagged.put(node.getNodeId(), node));
        Set<ArtifactoryBuildArtifact> results = new HashSet<>();
        for (Artifact artifact : artifacts) {
            List<Node> candidates = bySha1.getOrDefault(artifact.getSha1(), List.of()).stream()
                    .filter(node -> accepted(node, sourceRepos, excludedRepos)).toList();
            // A file that carries the build's properties is the one the build deployed.
            Optional<Node> found = candidates.stream().filter(node -> tagged.containsKey(node.getNodeId())).findFirst()
                    .or(() -> candidates.stream().findFirst());
            // Used only when nothing matched by sha1: the first accepted node of the build with
            // the same file name.
            if (found.isEmpty() && useFallback) {
                found = tagged.values().stream().filter(node -> accepted(node, sourceRepos, excludedRepos))
                        .filter(node -> node.getName().equals(artifact.getName())).findFirst();
            }
            // An artifact with no match is still returned, with a null FileInfo;
            // ArtifactoryBuildArtifact has no equals, so each artifact adds its own entry to the
            // set.
            results.add(new ArtifactoryBuildArtifact(found.map(node -> repositoryService.getFileInfo(
                    node.getNodePath().toRepoPath())).orElse(null), artifact));
        }
        return results;
    }

    private static boolean accepted(Node node, @Nullable List<String> sourceRepos, @Nullable List<String> excludedRepos) {
        // A null or empty sourceRepos accepts any repo, and excludedRepos wins: with sources [a,
        // b] and excluded [b], a node in b is rejected.
        return (sourceRepos == null || sourceRepos.isEmpty() || sourceRepos.contains(node.getRepo()))
                && (excludedRepos == null || !excludedRepos.contains(node.getRepo()));
    }

    @Override
    public Set<BuildRun> searchBuildsByNameInternally(String buildName, String buildRepo) {
        Set<BuildRun> runs = new HashSet<>();
        buildStore.findBuildRuns(buildRepo, buildName, null).forEach(stored -> runs.add(stored.run()));
        return runs;
    }

    @Override
    public boolean canDeleteBuildName(String buildName, String buildRepo) {
        // Permission on the build name's folder; the trailing slash makes the path a folder.
        return authService.canDelete(RepoPathFactory.create(buildRepo, buildName + "/"));
    }

    @Override
    public void deleteBuildNumberByRetention(BuildRun buildRun, boolean deleteArtifacts, boolean async,
            BasicStatusHolder status) {
        StoredBuildRun stored = find(buildRun.getBuildRepo(), buildRun.getName(), buildRun.getNumber(),
                buildRun.getStarted()).orElse(null);
        // When the run is not found, nothing is undeployed and the caller sees a 404 warning.
        if (stored == null) {
            status.warn("Build " + buildRun.getName() + " #" + buildRun.getNumber() + " is not stored", 404, log);
            return;
        }
        Set<RepoPath> artifacts = new HashSet<>();
        if (deleteArtifacts) {
            // Collected first because the next step undeploys the JSON file that readBuild reads;
            // no fallback and no repo filter apply, and unmatched artifacts are skipped.
            getBuildArtifactsFileInfos(new BuildWrapper(readBuild(stored), stored.run().getBuildRepo()), false, null, null)
                    .stream().filter(artifact -> artifact.getFileInfo() != null)
                    .forEach(artifact -> artifacts.add(artifact.getFileInfo().getRepoPath()));
        }
        status.merge(repositoryService.undeploy(RepoPathFactory.create(stored.run().getBuildRepo(), stored.path())));
        // Deleted in the background, the artifacts report into a status of their own (logged).
        BasicStatusHolder artifactsStatus = async ? new BasicStatusHolder() : status;
        Runnable deletion = () -> artifacts.forEach(repoPath -> {
            // Each artifact is checked on its own: a refused one is reported with 403 and the rest
            // still go.
            if (!authService.canDelete(repoPath)) {
                artifactsStatus.warn("Not permitted to delete the build artifact " + repoPath, 403, log);
            } else {
                artifactsStatus.merge(repositoryService.undeploy(repoPath));
            }
        });
        if (async) {
            // Runs on CompletableFuture's default async executor with the caller's security
            // context, so canDelete checks the caller; the method returns before the artifacts are
            // deleted.
            CompletableFuture.runAsync(new DelegatingSecurityContextRunnable(deletion));
        } else {
            deletion.run();
        }
    }

    @Override
    public String getPreferredBuildRepo(@Nullable String buildRepo, @Nullable String projectKey) {
        if (StringUtils.isNotBlank(buildRepo)) {
            return buildRepo;
        }
        // Without an explicit repo, the default project maps to the default build-info repo, and
        // any other project key gets the build-info suffix appended.
        return ProjectsUtils.isDefaultProject(projectKey) ? BuildInfoUtils.DEFAULT_BUILD_INFO_REPO
                : projectKey + BuildInfoUtils.BUILD_INFO_REPO_SUFFIX;
    }

    @Override
    public boolean isBuildBasicRead(String buildName, String buildNumber, String buildStarted, String buildRepo) {
        // Read access to the run's JSON file; an unknown run gives false.
        return find(buildRepo, buildName, buildNumber, buildStarted)
                .map(stored -> authService.canRead(RepoPathFactory.create(buildRepo, stored.path())))
                .orElse(false);
    }

    @Override
    @Nullable
    public BuildWrapper getLatestBuildByNameAndStatus(String buildName, String buildRepo, String buildStatus) {
        // Takes the first run, in the store's order, whose release status equals buildStatus, and
        // "LATEST" accepts any status; a failed JSON read throws IllegalStateException.
        return buildStore.findBuildRuns(buildRepo, buildName, null).stream()
                .filter(stored -> "LATEST".equals(buildStatus) || buildStatus.equals(stored.run().getReleaseStatus()))
                .findFirst().map(stored -> new BuildWrapper(readBuild(stored), buildRepo)).orElse(null);
    }

    @Override
    @Nullable
    public BuildWrapper getLatestBuildByNameAndNumberInternally(String buildName, String buildNumber, String buildRepo) {
        // With no start time, find takes the first stored run of that number.
        return find(buildRepo, buildName, buildNumber, null).map(stored -> new BuildWrapper(readBuild(stored), buildRepo))
                .orElse(null);
    }

    @Override
    public BuildRun getBuildRun(String buildName, String buildNumber, String buildStarted, String buildRepo) {
        return find(buildRepo, buildName, buildNumber, buildStarted).map(StoredBuildRun::run).orElse(null);
    }

    @Override
    public Map<String, RepoPath> getFileNodesBySha1(List<String> sha1List) {
        Map<String, RepoPath> paths = new LinkedHashMap<>();
        // Only the first node of each sha1 is kept.
        buildStore.selectDependencyNodesBySha1(sha1List)
                .forEach((sha1, nodes) -> paths.put(sha1, nodes.getFirst().getNodePath().toRepoPath()));
        return paths;
    }

    @Override
    public Stream<UsedBy> retrieveDependantBuilds(String sha1, String md5) {
        // Two of the BuildRun arguments are not in the row and are passed as null.
        return buildsAql.getDependantBuilds(sha1, md5).map(row -> new UsedBy(new BuildRun(row.getBuildName(),
                row.getBuildNumber(), null, row.getBuildStarted(), row.getBuildUrl(), null, row.getBuildRepo()),
                row.getBuildModuleName(), row.getBuildDependencyScope()));
    }

    @Override
    public Stream<ProducedBy> retrieveProducedBuilds(String sha1, String md5) {
        return buildsAql.getProducedBuilds(sha1, md5).map(row -> {
            ProducedBy producedBy = new ProducedBy();
            producedBy.setName(row.getBuildName());
            producedBy.setNumber(row.getBuildNumber());
            producedBy.setCiUrl(row.getBuildUrl());
            producedBy.setReleaseStatus(row.getBuildPromotionStatus());
            producedBy.setModuleID(row.getBuildModuleName());
            // The start time is kept as epoch milliseconds in text, as ProducedBy holds it.
            producedBy.setStarted(Long.toString(row.getBuildStarted().getTime()));
            producedBy.setBuildRepo(row.getBuildRepo());
            return producedBy;
        });
    }

    /**
     * The latest stored run of the number; with a start time, the run started then.
     */
    private Optional<StoredBuildRun> find(String buildRepo, String buildName, String buildNumber,
            @Nullable String buildStarted) {
        // Parsed once, so a start time written in another text form still matches a run started at
        // the same instant.
        Long started = BuildStoreServiceImpl.startedMillis(buildStarted);
        // A blank start matches any run; otherwise the text must equal the stored start or parse
        // to the same millis, and since the other side is a primitive long, started is unboxed and
        // the values are compared.
        return buildStore.findBuildRuns(buildRepo, buildName, buildNumber).stream()
                .filter(stored -> StringUtils.isBlank(buildStarted) || buildStarted.equals(stored.run().getStarted())
                        || started != null && started == stored.run().getStartedDate().getTime())
                .findFirst();
    }

    private Build readBuild(StoredBuildRun stored) {
        RepoPath json = RepoPathFactory.create(stored.run().getBuildRepo(), stored.path());
        // Both the handle and its stream are closed; a read failure becomes an
        // IllegalStateException that names the JSON path.
        try (ResourceStreamHandle handle = repositoryService.getResourceStreamHandle(json);
             InputStream in = handle.getInputStream()) {
            return JsonUtils.getInstance().readValue(in, Build.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Could not read the build info " + json + ": " + e.getMessage(), e);
        }
    }
}
