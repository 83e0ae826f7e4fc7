/*
 * Declares the build operations an addon provides. It finds one build run by name, number, start
 * time and build-info repository. It compares two builds as a whole, or only their artifacts or
 * their dependencies, and each of those two gives a list of file models.
 */
package org.talleto.build.addon;

import com.jfrog.build.api.model.diff.BuildsDiffBaseFileModel;
import com.jfrog.build.api.rest.diff.BuildsDiff;
import com.jfrog.build.model.BuildRun;

import java.util.List;

import org.talleto.common.addon.Addon;
import org.jfrog.build.api.Build;

/**
 * Build runs and the comparison of two builds.
 */
public interface ArtifactBuildAddon extends Addon {

    BuildRun getBuildRun(String buildName, String buildNumber, String buildStarted, String buildRepo);

    BuildsDiff getBuildsDiff(Build firstBuild, Build secondBuild);

    List<BuildsDiffBaseFileModel> compareArtifacts(Build build, Build secondBuild);

    List<BuildsDiffBaseFileModel> compareDependencies(Build build, Build secondBuild);
}
