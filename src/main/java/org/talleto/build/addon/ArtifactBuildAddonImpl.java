/*
 * Compares two builds by running a BuildsComparator over their artifacts, dependencies and
 * properties, then sorting each result into the new, updated, unchanged and removed lists of one
 * BuildsDiff. getBuildsDiff drives three add steps. Each step calls the comparator once, then
 * calls a filter helper four times, once per status. The helpers append the matching entries, cast
 * to the list's element type where needed. Single-category comparisons and the build-run lookup
 * pass straight through to a fresh comparator or to the injected BuildService.
 */
package org.talleto.build.addon;

import com.jfrog.build.api.model.diff.BuildsDiffArtifactModel;
import com.jfrog.build.api.model.diff.BuildsDiffBaseFileModel;
import com.jfrog.build.api.model.diff.BuildsDiffDependencyModel;
import com.jfrog.build.api.model.diff.BuildsDiffPropertyModel;
import com.jfrog.build.api.model.diff.BuildsDiffStatus;
import com.jfrog.build.api.rest.diff.BuildsDiff;
import com.jfrog.build.model.BuildRun;

import java.util.List;
import java.util.stream.Collectors;

import org.talleto.api.build.BuildService;
import org.talleto.build.addon.diff.BuildsComparator;
import org.jfrog.build.api.Build;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ArtifactBuildAddonImpl implements ArtifactBuildAddon {

    /**
     * Set by Spring field injection; getBuildRun is the only method that uses it.
     */
    @Autowired
    private BuildService buildService;

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public BuildRun getBuildRun(String buildName, String buildNumber, String buildStarted, String buildRepo) {
        return buildService.getBuildRun(buildName, buildNumber, buildStarted, buildRepo);
    }

    @Override
    public BuildsDiff getBuildsDiff(Build firstBuild, Build secondBuild) {
        // One comparator serves all three comparisons of this call, and a new one is made on every
        // call, so no comparator state carries over between calls.
        BuildsComparator buildsComparator = new BuildsComparator();
        BuildsDiff buildsDiff = new BuildsDiff();
        // Each step fills its own section of buildsDiff, so their order does not change the
        // result; an entry whose status is none of the four checked values, or is null, ends up in
        // no list.
        addArtifacts(buildsDiff, buildsComparator, firstBuild, secondBuild);
        addDependencies(buildsDiff, buildsComparator, firstBuild, secondBuild);
        addProperties(buildsDiff, buildsComparator, firstBuild, secondBuild);
        return buildsDiff;
    }

    @Override
    public List<BuildsDiffBaseFileModel> compareArtifacts(Build build, Build secondBuild) {
        // A new comparator per call, as in getBuildsDiff; the list comes back with all statuses
        // mixed together, not split into buckets.
        return new BuildsComparator().compareArtifacts(build, secondBuild);
    }

    @Override
    public List<BuildsDiffBaseFileModel> compareDependencies(Build build, Build secondBuild) {
        return new BuildsComparator().compareDependencies(build, secondBuild);
    }

    private void addArtifacts(BuildsDiff buildsDiff, BuildsComparator buildsComparator, Build firstBuild,
                              Build secondBuild) {
        // The same model list is scanned four times, once per status, and a status equals only one
        // constant, so each entry is copied into at most one list.
        List<BuildsDiffBaseFileModel> buildsDiffModels = buildsComparator.compareArtifacts(firstBuild, secondBuild);
        filterAndGetArtifacts(buildsDiff.artifacts.newItems, buildsDiffModels, BuildsDiffStatus.NEW);
        filterAndGetArtifacts(buildsDiff.artifacts.updated, buildsDiffModels, BuildsDiffStatus.UPDATED);
        filterAndGetArtifacts(buildsDiff.artifacts.unchanged, buildsDiffModels, BuildsDiffStatus.UNCHANGED);
        filterAndGetArtifacts(buildsDiff.artifacts.removed, buildsDiffModels, BuildsDiffStatus.REMOVED);
    }

    /**
     * Appends every entry whose status equals status, keeping the comparator's order; for example,
     * statuses NEW, REMOVED, NEW give two appends on the NEW call. The cast assumes
     * compareArtifacts yields only BuildsDiffArtifactModel instances, otherwise a
     * ClassCastException stops the diff partway.
     */
    private void filterAndGetArtifacts(List<BuildsDiffArtifactModel> artifacts, List<BuildsDiffBaseFileModel>
            buildsDiffModels, final BuildsDiffStatus status) {

        // equals is called on the non-null status argument, so a model whose own status is null is
        // skipped rather than throwing.
        Iterable<BuildsDiffBaseFileModel> newFilter = buildsDiffModels.
                stream().
                filter(input -> status.equals(input.getStatus())).
                collect(Collectors.toList());
        for (BuildsDiffBaseFileModel buildsDiffModel : newFilter) {
            artifacts.add((BuildsDiffArtifactModel) buildsDiffModel);
        }
    }

    private void addDependencies(BuildsDiff buildsDiff, BuildsComparator buildsComparator, Build firstBuild, Build
            secondBuild) {
        List<BuildsDiffBaseFileModel> buildsDiffModels = buildsComparator.compareDependencies(firstBuild, secondBuild);
        filterAndGetDependencies(buildsDiff.dependencies.newItems, buildsDiffModels, BuildsDiffStatus.NEW);
        filterAndGetDependencies(buildsDiff.dependencies.updated, buildsDiffModels, BuildsDiffStatus.UPDATED);
        filterAndGetDependencies(buildsDiff.dependencies.unchanged, buildsDiffModels, BuildsDiffStatus.UNCHANGED);
        filterAndGetDependencies(buildsDiff.dependencies.removed, buildsDiffModels, BuildsDiffStatus.REMOVED);
    }

    /**
     * Same as the artifact filter but casts to BuildsDiffDependencyModel, so a dependency entry of
     * another subtype throws ClassCastException.
     */
    private void filterAndGetDependencies(List<BuildsDiffDependencyModel> dependencies, List<BuildsDiffBaseFileModel>
            buildsDiffModels, final BuildsDiffStatus status) {

        Iterable<BuildsDiffBaseFileModel> newFilter = buildsDiffModels.
                stream().
                filter(input -> status.equals(input.getStatus())).
                collect(Collectors.toList());
        for (BuildsDiffBaseFileModel buildsDiffModel : newFilter) {
            dependencies.add((BuildsDiffDependencyModel) buildsDiffModel);
        }
    }

    private void addProperties(BuildsDiff buildsDiff, BuildsComparator buildsComparator, Build firstBuild, Build
            secondBuild) {
        // Properties come back already typed as BuildsDiffPropertyModel, so their filter needs no
        // cast.
        List<BuildsDiffPropertyModel> buildsDiffModels = buildsComparator.compareProperties(firstBuild, secondBuild);
        filterAndGetProperties(buildsDiff.properties.newItems, buildsDiffModels, BuildsDiffStatus.NEW);
        filterAndGetProperties(buildsDiff.properties.updated, buildsDiffModels, BuildsDiffStatus.UPDATED);
        filterAndGetProperties(buildsDiff.properties.unchanged, buildsDiffModels, BuildsDiffStatus.UNCHANGED);
        filterAndGetProperties(buildsDiff.properties.removed, buildsDiffModels, BuildsDiffStatus.REMOVED);
    }

    private void filterAndGetProperties(List<BuildsDiffPropertyModel> dependencies, List<BuildsDiffPropertyModel>
            buildsDiffModels, final BuildsDiffStatus status) {

        Iterable<BuildsDiffPropertyModel> newFilter = buildsDiffModels.
                stream().
                filter(input -> status.equals(input.getStatus())).
                collect(Collectors.toList());
        for (BuildsDiffPropertyModel buildsDiffModel : newFilter) {
            dependencies.add(buildsDiffModel);
        }
    }
}
