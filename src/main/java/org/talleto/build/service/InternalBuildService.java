package org.talleto.build.service;

import com.jfrog.build.api.BuildWrapper;
import com.jfrog.build.model.BuildRun;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.talleto.api.common.BasicStatusHolder;
import org.talleto.build.model.ArtifactoryBuildArtifact;
import org.talleto.build.model.ProducedBy;
import org.talleto.build.model.UsedBy;
import org.talleto.repo.RepoPath;

/**
 * The server's own access to stored builds: lookups, permissions, deletion by retention, and the
 * stored files a build produced or used.
 */
public interface InternalBuildService {

    /**
     * The stored files of the build's artifacts, looked up by checksum (and by the build
     * properties when useFallback is set and a checksum finds nothing), only from the given
     * repositories when the list is not empty, leaving out the excluded ones.
     */
    Set<ArtifactoryBuildArtifact> getBuildArtifactsFileInfos(BuildWrapper buildWrapper, boolean useFallback,
            @Nullable List<String> sourceRepos, @Nullable List<String> excludedRepos);

    /**
     * Every run of the build in the build-info repository, without permission checks.
     */
    Set<BuildRun> searchBuildsByNameInternally(String buildName, String buildRepo);

    boolean canDeleteBuildName(String buildName, String buildRepo);

    /**
     * Deletes the run (and its artifacts when asked), reporting into the status.
     */
    void deleteBuildNumberByRetention(BuildRun buildRun, boolean deleteArtifacts, boolean async, BasicStatusHolder status);

    /**
     * The build-info repository to use: the given one, else the project's, else the default one.
     */
    String getPreferredBuildRepo(@Nullable String buildRepo, @Nullable String projectKey);

    boolean isBuildBasicRead(String buildName, String buildNumber, String buildStarted, String buildRepo);

    /**
     * The latest run with the given release status; "LATEST" takes the latest run whatever its
     * status. Null when there is none.
     */
    @Nullable
    BuildWrapper getLatestBuildByNameAndStatus(String buildName, String buildRepo, String buildStatus);

    /**
     * The latest run with this number, without permission checks. Null when there is none.
     */
    @Nullable
    BuildWrapper getLatestBuildByNameAndNumberInternally(String buildName, String buildNumber, String buildRepo);

    /**
     * For each SHA-1 that a stored file has, the path of one such file.
     */
    Map<String, RepoPath> getFileNodesBySha1(List<String> sha1List);

    /**
     * The build runs that use a file with this SHA-1 (or MD5 when the SHA-1 is not valid).
     */
    Stream<UsedBy> retrieveDependantBuilds(String sha1, String md5);

    /**
     * The build runs that produced a file with this SHA-1 (or MD5 when the SHA-1 is not valid).
     */
    Stream<ProducedBy> retrieveProducedBuilds(String sha1, String md5);
}
