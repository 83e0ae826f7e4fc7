/*
 * Declares the build operations an addon supplies, together with shared string constants. The
 * operations cover artifact lookup, retention of old builds, pattern and archive retrieval, build
 * diffs, dependant and producing builds, and per-project build-info repositories. Only
 * declarations appear here, so behaviour and error handling come from implementations. The
 * nullness annotations mark arguments that callers must not pass as null.
 */
package org.talleto.build.addon;

import com.jfrog.build.api.BuildWrapper;
import com.jfrog.build.api.rest.artifacts.BuildArtifactsRequest;
import com.jfrog.build.api.rest.diff.BuildsDiff;
import com.jfrog.build.model.BuildPatternArtifactsRequestWithRepo;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import lombok.NonNull;

import org.talleto.addon.license.EdgeBlockedAddon;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.build.model.ArtifactoryBuildArtifact;
import org.talleto.build.model.ProducedBy;
import org.talleto.build.model.UsedBy;
import org.talleto.common.addon.Addon;
import org.talleto.entitlement.Entitlement;
import org.talleto.entitlement.EntitlementType;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.common.Lock;
import org.jfrog.build.api.Build;
import org.jfrog.build.api.BuildRetention;
import org.jfrog.build.api.dependency.BuildPatternArtifacts;

@EdgeBlockedAddon
@Entitlement(EntitlementType.JFRT)
public interface BuildAddon extends Addon {

    /**
     * Interface fields are implicitly public static final, so these keys and names are
     * compile-time constants shared by every implementation and caller.
     */
    String PROP_BUILD_NAME = "build.name";
    String PROP_BUILD_NUMBER = "build.number";
    String PROP_BUILD_TIMESTAMP = "build.timestamp";
    String BUILD_INFO_REPO_NAME = "artifactory-build-info";
    /**
     * A suffix rather than a full name, unlike BUILD_INFO_REPO_NAME; appending it to "x" gives
     * "x-build-info".
     */
    String BUILD_INFO_REPO_EXTENSION = "-build-info";

    /**
     * Iterates a list of artifacts (path) and retrieve the relevant {@code FileInfo} for each. If archive bundle
     * information is available in the provided build wrapper, FileInfo items will be retrieved from bundle when the
     * path is an archive entry.
     *
     * @param buildWrapper the build wrapper
     * @param paths        artifacts paths
     * @return set of {@code FileInfo}
     */
    Set<ArtifactoryBuildArtifact> getBuildArtifactsFileInfosWithFallback(BuildWrapper buildWrapper,
            List<String> paths);

    @Lock
    void renameBuildNameProperty(String fromBuildName, String toBuildName, @Nonnull String specifiedRepo);

    BasicStatusHolder discardOldBuilds(String buildName, String projectKey, BuildRetention buildRetention,
            boolean deleteArtifacts);

    BuildPatternArtifacts getBuildPatternArtifacts(@Nonnull BuildPatternArtifactsRequestWithRepo request,
            String projectKey);

    Map<FileInfo, String> getBuildArtifacts(BuildArtifactsRequest request);

    File getBuildArtifactsArchive(BuildArtifactsRequest request) throws IOException;

    BuildsDiff getBuildsDiff(Build build, Build secondBuild);

    Map<String, RepoPath> mapSha1ToRepoPathOfFileNodes(List<String> checksums);

    Stream<UsedBy> retrieveDependantBuilds(String buildName, String buildNumber);

    Stream<ProducedBy> retrieveProducedBuilds(String buildName, String buildNumber);

    String createProjectRelatedBuildInfoRepo(String projectKey);

    void assignBuildInfoRepoToProject(@NonNull String buildInfoRepo, @NonNull String projectKey);
}
