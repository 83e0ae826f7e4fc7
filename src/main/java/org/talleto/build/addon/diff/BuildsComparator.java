/*
 * Computes the differences between two builds as three separate lists: build properties, module
 * artifacts and module dependencies. Properties are compared key by key with Guava's
 * Maps.difference, which yields UNCHANGED, UPDATED, NEW or REMOVED rows. Artifacts and
 * dependencies are first flattened from every module into maps keyed by SHA1, with repository
 * paths resolved in one batch through the BuildAddon taken from the application context.
 * mergeArtifactsDiff then classifies those maps in a fixed sequence of passes that later passes
 * depend on. In every comparison the first build is the current (left) side and the second is the
 * side it is compared against.
 */
package org.talleto.build.addon.diff;

import com.google.common.collect.Lists;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.jfrog.build.acl.model.BuildRepoPath;
import com.jfrog.build.api.model.diff.BuildsDiffArtifactModel;
import com.jfrog.build.api.model.diff.BuildsDiffBaseFileModel;
import com.jfrog.build.api.model.diff.BuildsDiffDependencyModel;
import com.jfrog.build.api.model.diff.BuildsDiffPropertyModel;
import com.jfrog.build.api.model.diff.BuildsDiffStatus;
import com.jfrog.build.api.model.diff.BuildsDiffValue;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.api.context.ContextHelper;
import org.talleto.build.addon.BuildAddon;
import org.talleto.repo.RepoPath;
import org.talleto.util.CollectionUtils;
import org.jfrog.build.api.Artifact;
import org.jfrog.build.api.BaseBuildFileBean;
import org.jfrog.build.api.Build;
import org.jfrog.build.api.Dependency;
import org.jfrog.common.StreamSupportUtils;

public class BuildsComparator {
    /**
     * Decides whether two entries stored under the same SHA1 key count as equal; pairs it rejects
     * land in entriesDiffering and are reported by addDiffsSameHash. One instance serves every
     * call.
     */
    private final static BuildEquivalence BUILD_EQUIVALENCE = new BuildEquivalence();

    /**
     * Null property sets are replaced by empty ones, so a build without properties reports every
     * key of the other build as NEW or REMOVED instead of failing. The result lists unchanged keys
     * first, then updated, new and removed ones. Keys and values are cast to String, so the
     * properties must hold only strings.
     */
    public List<BuildsDiffPropertyModel> compareProperties(Build firstBuild, Build secondBuild) {
        Properties firstBuildProperties = firstBuild.getProperties();
        if (firstBuildProperties == null) {
            firstBuildProperties = new Properties();
        }
        Properties secondBuildProperties = secondBuild.getProperties();
        if (secondBuildProperties == null) {
            secondBuildProperties = new Properties();
        }

        List<BuildsDiffPropertyModel> buildsDiffList = Lists.newArrayList();

        // Left is the first build and right the second; e.g. first {a=1,b=2} and second
        // {a=1,b=3,c=4} give a UNCHANGED, b UPDATED from 2 to 3, and c REMOVED.
        MapDifference<Object, Object> differences = Maps.difference(firstBuildProperties, secondBuildProperties);
        //keys with same value
        for (Map.Entry<Object, Object> entry : differences.entriesInCommon().entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            addPropertyDiff(buildsDiffList, key, value, value, BuildsDiffStatus.UNCHANGED);
        }
        //keys with different value
        for (Map.Entry<Object, MapDifference.ValueDifference<Object>> entry : differences.entriesDiffering().entrySet()) {
            String key = (String) entry.getKey();
            String currentValue = (String) entry.getValue().leftValue();
            String diffValue = (String) entry.getValue().rightValue();
            addPropertyDiff(buildsDiffList, key, currentValue, diffValue, BuildsDiffStatus.UPDATED);
        }
        //keys in the left but not in the right
        for (Map.Entry<Object, Object> entry : differences.entriesOnlyOnLeft().entrySet()) {
            String key = (String) entry.getKey();
            String currentValue = (String) entry.getValue();
            addPropertyDiff(buildsDiffList, key, currentValue, null, BuildsDiffStatus.NEW);
        }
        //keys in the right but not in the left
        for (Map.Entry<Object, Object> entry : differences.entriesOnlyOnRight().entrySet()) {
            String key = (String) entry.getKey();
            String diffValue = (String) entry.getValue();
            addPropertyDiff(buildsDiffList, key, null, diffValue, BuildsDiffStatus.REMOVED);
        }
        return buildsDiffList;
    }

    /**
     * Builds one property row where value is the first build's side and diffValue the second's;
     * one of them is null for NEW and REMOVED rows.
     */
    private void addPropertyDiff(List<BuildsDiffPropertyModel> buildsDiffList,
            String key, String currentValue, String diffValue, BuildsDiffStatus status) {
        BuildsDiffPropertyModel buildsDiff = new BuildsDiffPropertyModel();
        buildsDiff.setKey(key);
        buildsDiff.setValue(currentValue);
        buildsDiff.setDiffValue(diffValue);
        buildsDiff.setStatus(status);
        buildsDiffList.add(buildsDiff);
    }

    /**
     * Uses the artifact branches of mergeArtifactsDiff (isDependencies false), so rows are
     * BuildsDiffArtifactModel without scopes, internal flag or diff values.
     */
    public List<BuildsDiffBaseFileModel> compareArtifacts(Build firstBuild, Build secondBuild) {
        Map<String, BuildItemDiff> firstBuildArtifacts = collectArtifactsFromBuild(firstBuild);
        Map<String, BuildItemDiff> secondBuildArtifacts = collectArtifactsFromBuild(secondBuild);

        return mergeArtifactsDiff(firstBuildArtifacts, secondBuildArtifacts, false);
    }

    /**
     * Resolves the BuildAddon on each call and fetches repository paths for all artifact checksums
     * in one batch before walking the modules. Because the map is keyed by SHA1, artifacts with
     * the same checksum collapse into one entry and the one met last wins, e.g. the same file
     * listed by two modules is compared only once.
     */
    private Map<String, BuildItemDiff> collectArtifactsFromBuild(Build build) {
        Map<String, BuildItemDiff> artifactsDiffMap = Maps.newHashMap();
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        BuildAddon buildAddon = addonsManager.addonByType(BuildAddon.class);
        Map<String, RepoPath> itemRepoPaths = getArtifactsRepoPaths(buildAddon, build);

        // A build with no modules yields an empty map; null artifact lists are skipped below.
        List<org.jfrog.build.api.Module> modules = build.getModules() != null ? build.getModules() : Lists.newArrayList();
        for (org.jfrog.build.api.Module module : modules) {
            List<Artifact> artifacts = module.getArtifacts();
            if (artifacts != null) {
                for (Artifact artifact : artifacts) {
                    // The builder gets the artifact name plus the module id in both remaining
                    // slots; the repo path is whatever the batch lookup returned for this
                    // checksum, or null when it has no entry.
                    BuildItemDiff artifactDiff = new BuildItemDiff.Builder(artifact.getName(), module.getId(), module.getId())
                            .type(artifact.getType())
                            .sha1(artifact.getSha1())
                            .md5(artifact.getMd5())
                            .repoPath(itemRepoPaths.get(artifact.getSha1()))
                            .build();
                    artifactsDiffMap.put(artifact.getSha1(), artifactDiff);
                }
            }
        }
        return artifactsDiffMap;
    }

    /**
     * Gathers the SHA1 of every artifact across all modules, duplicates included, and maps them to
     * file-node repo paths in a single addon call; collectArtifactsFromBuild then looks each
     * artifact up by its checksum.
     */
    private Map<String, RepoPath> getArtifactsRepoPaths(BuildAddon buildAddon, Build build) {
        List<String> artifactsSha1List = new ArrayList<>();

        List<org.jfrog.build.api.Module> modules = build.getModules();
        StreamSupportUtils.stream(modules).forEach(module -> {
            List<Artifact> artifacts = module.getArtifacts();
            artifactsSha1List.addAll(StreamSupportUtils.stream(artifacts)
                    .map(BaseBuildFileBean::getSha1)
                    .collect(Collectors.toList()));
        });
        return buildAddon.mapSha1ToRepoPathOfFileNodes(artifactsSha1List);
    }

    /**
     * Same batch lookup as getArtifactsRepoPaths, but over each module's dependencies.
     */
    private Map<String, RepoPath> getDependenciesRepoPaths(BuildAddon buildAddon, Build build) {
        List<String> dependenciesSha1List = new ArrayList<>();

        List<org.jfrog.build.api.Module> modules = build.getModules();
        StreamSupportUtils.stream(modules).forEach(module -> {
            List<Dependency> dependencies = module.getDependencies();
            dependenciesSha1List.addAll(StreamSupportUtils.stream(dependencies)
                    .map(BaseBuildFileBean::getSha1)
                    .collect(Collectors.toList()));
        });
        return buildAddon.mapSha1ToRepoPathOfFileNodes(dependenciesSha1List);
    }

    /**
     * Uses the dependency branches of the merge, so rows are BuildsDiffDependencyModel and also
     * carry the internal flag, the scopes and diff values such as UNCHANGED, CHECKSUM or SCOPE.
     */
    public List<BuildsDiffBaseFileModel> compareDependencies(Build firstBuild, Build secondBuild) {
        Map<String, BuildItemDiff> firstBuildDependencies = collectDependenciesFromBuild(firstBuild);
        Map<String, BuildItemDiff> secondBuildDependencies = collectDependenciesFromBuild(secondBuild);

        return mergeArtifactsDiff(firstBuildDependencies, secondBuildDependencies, true);
    }

    /**
     * Mirrors collectArtifactsFromBuild: keyed by SHA1, later duplicates overwrite earlier ones.
     * The dependency id fills the first two builder slots and the module id the third. The
     * internal flag and scopes are recorded so the merge can report them and detect scope changes.
     */
    private Map<String, BuildItemDiff> collectDependenciesFromBuild(Build build) {
        Map<String, BuildItemDiff> dependenciesDiffMap = Maps.newHashMap();
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        BuildAddon buildAddon = addonsManager.addonByType(BuildAddon.class);
        Map<String, RepoPath> itemRepoPaths = getDependenciesRepoPaths(buildAddon, build);

        List<org.jfrog.build.api.Module> modules = build.getModules() != null ? build.getModules() : Lists.newArrayList();
        for (org.jfrog.build.api.Module module : modules) {
            List<Dependency> dependencies = module.getDependencies();
            if (dependencies != null) {
                for (Dependency dependency : dependencies) {
                    BuildItemDiff artifactDiff = new BuildItemDiff.Builder(
                            dependency.getId(),
                            dependency.getId(),
                            module.getId())
                            .type(dependency.getType())
                            .sha1(dependency.getSha1())
                            .md5(dependency.getMd5())
                            .repoPath(itemRepoPaths.get(dependency.getSha1()))
                            .internalDependency(isInternalDependency(dependency, build))
                            .scopes(dependency.getScopes())
                            .build();
                    dependenciesDiffMap.put(dependency.getSha1(), artifactDiff);
                }
            }
        }
        return dependenciesDiffMap;
    }

    /**
     * A dependency is internal when the same build also produced it as an artifact. SHA1 is
     * compared when the artifact has a non-blank SHA1; only when that SHA1 is blank is a non-blank
     * MD5 compared instead. For example, an artifact with SHA1 x and MD5 m does not match a
     * dependency with SHA1 y and MD5 m. The scan covers every module's artifacts for each
     * dependency and stops at the first match.
     */
    private boolean isInternalDependency(Dependency dependency, Build build) {
        List<org.jfrog.build.api.Module> modules = build.getModules();
        if (modules != null) {
            for (org.jfrog.build.api.Module module : modules) {
                List<Artifact> artifacts = module.getArtifacts();
                if (CollectionUtils.notNullOrEmpty(artifacts)) {
                    for (Artifact artifact : artifacts) {
                        if (StringUtils.isNotBlank(artifact.getSha1())) {
                            if (artifact.getSha1().equals(dependency.getSha1())) {
                                return true;
                            }
                        } else if (StringUtils.isNotBlank(artifact.getMd5()) && artifact.getMd5().equals(dependency.getMd5())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Both maps are keyed by SHA1, first build left and second build right. Rows come from four
     * passes: equivalent same-checksum entries as UNCHANGED, first-build-only entries as UPDATED
     * or NEW, second-build-only entries as REMOVED unless already represented, and non-equivalent
     * same-checksum entries as UPDATED. The second-build pass searches names in the rows already
     * added, so it has to run after the first two passes.
     */
    private List<BuildsDiffBaseFileModel> mergeArtifactsDiff(Map<String, BuildItemDiff> firstBuildArtifacts, Map<String, BuildItemDiff> secondBuildArtifacts, boolean isDependencies) {
        List<BuildsDiffBaseFileModel> buildsDiffList = Lists.newArrayList();

        // Merge the different artifacts diff from build to one top list.
        final MapDifference<String, BuildItemDiff> checksumDifferences = Maps.difference(firstBuildArtifacts, secondBuildArtifacts, BUILD_EQUIVALENCE);
        // Entries with the same SHA1 key and equivalent values - UNCHANGED artifacts
        Map<String, BuildItemDiff> sameChecksumArtifacts = checksumDifferences.entriesInCommon();
        // Name and module come from the first build; the diff name is read from the second map
        // under the same key, which exists because the entry is common to both maps.
        for (Map.Entry<String, BuildItemDiff> artifactDiffEntry : sameChecksumArtifacts.entrySet()) {
            BuildsDiffBaseFileModel diffModel;
            if (isDependencies) {
                diffModel = new BuildsDiffDependencyModel();
                ((BuildsDiffDependencyModel) diffModel).setInternalDependency(artifactDiffEntry.getValue().isInternalDependency());
                ((BuildsDiffDependencyModel) diffModel).setScopes(artifactDiffEntry.getValue().getScopes());
                ((BuildsDiffDependencyModel) diffModel).addBuildsDiffValue(BuildsDiffValue.UNCHANGED);
            } else {
                diffModel = new BuildsDiffArtifactModel();
            }

            RepoPath repoPath = artifactDiffEntry.getValue().getRepoPath();
            BuildRepoPath buildRepoPath = getBuildRepoPath(repoPath);

            diffModel.setName(artifactDiffEntry.getValue().getId());
            diffModel.setDiffName(secondBuildArtifacts.get(artifactDiffEntry.getKey()).getId());
            diffModel.setModule(artifactDiffEntry.getValue().getModuleId());
            diffModel.setStatus(BuildsDiffStatus.UNCHANGED);
            diffModel.setRepoPath(buildRepoPath);
            diffModel.setType(artifactDiffEntry.getValue().getType());
            diffModel.setSha1(artifactDiffEntry.getValue().getSha1());
            diffModel.setMd5(artifactDiffEntry.getValue().getMd5());

            buildsDiffList.add(diffModel);
        }

        // Entries only appear in the first build - Might be NEW or CHECKSUM artifacts
        Map<String, BuildItemDiff> artifactsOnlyFromFirstBuild = checksumDifferences.entriesOnlyOnLeft();
        // Entries only appear in the second build - Should be REMOVED artifacts
        Map<String, BuildItemDiff> artifactsOnlyFromSecondBuild = checksumDifferences.entriesOnlyOnRight();
        // Entries with the same SHA1 key but values that are not equivalent
        Map<String, MapDifference.ValueDifference<BuildItemDiff>> artifactsDiffSameHash = checksumDifferences.entriesDiffering();

        // Adding artifacts that appear in the first build
        buildsDiffList.addAll(getDiffsFromFirstBuild(artifactsOnlyFromFirstBuild, artifactsOnlyFromSecondBuild, isDependencies));

        // Adding artifacts that appear in the second build (and not in the first one)
        addDiffsFromSecondBuild(artifactsOnlyFromSecondBuild, buildsDiffList, isDependencies);

        // Entries with the same hash but different values
        addDiffsSameHash(artifactsDiffSameHash, buildsDiffList, isDependencies);

        return buildsDiffList;
    }

    /**
     * The second parameter receives only the second-build-only entries, not the whole second
     * build. Each first-build-only entry pairs with the first candidate that has the same base id
     * and type: the item kept its identity but changed checksum, so it becomes UPDATED and, for
     * dependencies, gets CHECKSUM. A candidate is not consumed by a match and can pair with
     * several first-build entries. Entries with no partner become NEW.
     */
    private List<BuildsDiffBaseFileModel> getDiffsFromFirstBuild(Map<String, BuildItemDiff> artifactsOnlyFromFirstBuild,
            Map<String, BuildItemDiff> secondBuildArtifacts, boolean isDependencies) {
        List<BuildsDiffBaseFileModel> buildsDiffList = Lists.newArrayList();

        for (Map.Entry<String, BuildItemDiff> diffEntry : artifactsOnlyFromFirstBuild.entrySet()) {
            BuildItemDiff firstArtifactDiff = diffEntry.getValue();
            boolean alreadyAdded = false;

            // Check if there is another diff between the 2 builds
            // In case an existing diff is found the diff should be detected as CHECKSUM and not NEW
            for (Map.Entry<String, BuildItemDiff> artifactDiffEntry : secondBuildArtifacts.entrySet()) {
                BuildItemDiff secondArtifactDiff = artifactDiffEntry.getValue();
                // e.g. an item with SHA1 a in the first build and SHA1 b in the second sits in
                // both only-maps under different keys and is reunited here.
                if (artifactDiffAreTheSame(firstArtifactDiff, secondArtifactDiff)) {
                    BuildsDiffBaseFileModel diffModel;
                    if (isDependencies) {
                        diffModel = new BuildsDiffDependencyModel();
                        ((BuildsDiffDependencyModel) diffModel).setInternalDependency(firstArtifactDiff.isInternalDependency());
                        ((BuildsDiffDependencyModel) diffModel).setScopes(firstArtifactDiff.getScopes());
                        ((BuildsDiffDependencyModel) diffModel).addBuildsDiffValue(BuildsDiffValue.CHECKSUM);
                    } else {
                        diffModel = new BuildsDiffArtifactModel();
                    }

                    RepoPath repoPath = firstArtifactDiff.getRepoPath();
                    BuildRepoPath buildRepoPath = getBuildRepoPath(repoPath);

                    diffModel.setName(firstArtifactDiff.getId());
                    diffModel.setDiffName(secondArtifactDiff.getId());
                    diffModel.setModule(firstArtifactDiff.getModuleId());
                    diffModel.setStatus(BuildsDiffStatus.UPDATED);
                    diffModel.setRepoPath(buildRepoPath);
                    diffModel.setType(firstArtifactDiff.getType());
                    diffModel.setSha1(firstArtifactDiff.getSha1());
                    diffModel.setMd5(firstArtifactDiff.getMd5());

                    buildsDiffList.add(diffModel);
                    alreadyAdded = true;
                    // Stops at the first partner so each first-build entry yields exactly one row.
                    break;
                }
            }
            // Didn't appear in the second build => it's a NEW entity
            if (!alreadyAdded) {
                BuildsDiffBaseFileModel diffModel;
                if (isDependencies) {
                    diffModel = new BuildsDiffDependencyModel();
                    ((BuildsDiffDependencyModel) diffModel).setInternalDependency(firstArtifactDiff.isInternalDependency());
                    ((BuildsDiffDependencyModel) diffModel).setScopes(firstArtifactDiff.getScopes());
                    ((BuildsDiffDependencyModel) diffModel).addBuildsDiffValue(BuildsDiffValue.UNCHANGED);
                } else {
                    diffModel = new BuildsDiffArtifactModel();
                }

                RepoPath repoPath = firstArtifactDiff.getRepoPath();
                BuildRepoPath buildRepoPath = getBuildRepoPath(repoPath);

                diffModel.setName(firstArtifactDiff.getId());
                diffModel.setModule(firstArtifactDiff.getModuleId());
                diffModel.setStatus(BuildsDiffStatus.NEW);
                diffModel.setRepoPath(buildRepoPath);
                diffModel.setType(firstArtifactDiff.getType());
                diffModel.setSha1(firstArtifactDiff.getSha1());
                diffModel.setMd5(firstArtifactDiff.getMd5());

                buildsDiffList.add(diffModel);
            }
        }
        return buildsDiffList;
    }

    /**
     * An entry only in the second build becomes REMOVED unless its id equals the name or diff name
     * of an existing row. That is how items already paired as checksum changes, or sharing an id
     * with an unchanged row, avoid a second report. Each REMOVED row joins the searched list, so a
     * later entry with the same id matches it and is skipped. REMOVED rows get only diff name and
     * module, with no repo path, type or checksums.
     */
    private void addDiffsFromSecondBuild(Map<String, BuildItemDiff> artifactsOnlyFromSecondBuild, List<BuildsDiffBaseFileModel> buildsDiffList, boolean isDependencies) {
        for (Map.Entry<String, BuildItemDiff> diffEntry : artifactsOnlyFromSecondBuild.entrySet()) {
            String id = diffEntry.getValue().getId();
            boolean foundExisting = false;
            for (BuildsDiffBaseFileModel buildsDiff : buildsDiffList) {
                if (StringUtils.equals(id, buildsDiff.getName()) || StringUtils.equals(id, buildsDiff.getDiffName())) {
                    if (isDependencies) {
                        // The cast holds because in dependency mode every row built by
                        // mergeArtifactsDiff is a BuildsDiffDependencyModel; scopes differing by
                        // Objects.equals add SCOPE to that existing row.
                        BuildsDiffDependencyModel buildsDiffDependencyModel = (BuildsDiffDependencyModel) buildsDiff;
                        if (!Objects.equals(diffEntry.getValue().getScopes(), buildsDiffDependencyModel.getScopes())) {
                            buildsDiffDependencyModel.addBuildsDiffValue(BuildsDiffValue.SCOPE);
                        }
                    }
                    foundExisting = true;
                    break;
                }
            }
            if (!foundExisting) {
                BuildsDiffBaseFileModel diffModel;
                if (isDependencies) {
                    diffModel = new BuildsDiffDependencyModel();
                    ((BuildsDiffDependencyModel) diffModel).setInternalDependency(diffEntry.getValue().isInternalDependency());
                    ((BuildsDiffDependencyModel) diffModel).setScopes(diffEntry.getValue().getScopes());
                    ((BuildsDiffDependencyModel) diffModel).addBuildsDiffValue(BuildsDiffValue.UNCHANGED);
                } else {
                    diffModel = new BuildsDiffArtifactModel();
                }

                diffModel.setDiffName(id);
                diffModel.setModule(diffEntry.getValue().getModuleId());
                diffModel.setStatus(BuildsDiffStatus.REMOVED);

                buildsDiffList.add(diffModel);
            }
        }
    }

    /**
     * Handles pairs with the same SHA1 that BUILD_EQUIVALENCE does not accept. Only the name comes
     * from the first build. Module, repo path, type, checksums and, for dependencies, the internal
     * flag and scopes come from the second build. Rows are UPDATED, and for dependencies the only
     * diff value added here is SCOPE, when the scopes differ.
     */
    private void addDiffsSameHash(Map<String, MapDifference.ValueDifference<BuildItemDiff>> artifactsDiffSameHash, List<BuildsDiffBaseFileModel> buildsDiffList, boolean isDependencies) {
        for (Map.Entry<String, MapDifference.ValueDifference<BuildItemDiff>> diffEntry : artifactsDiffSameHash.entrySet()) {
            BuildsDiffBaseFileModel diffModel;
            if (isDependencies) {
                diffModel = new BuildsDiffDependencyModel();
                ((BuildsDiffDependencyModel) diffModel).setInternalDependency(diffEntry.getValue().rightValue().isInternalDependency());
                ((BuildsDiffDependencyModel) diffModel).setScopes(diffEntry.getValue().rightValue().getScopes());
                // Wraps the single entry in a map so the shared scope check can be reused.
                checkDependencyDiffFields(Collections.singletonMap(diffEntry.getKey(), diffEntry.getValue()), (BuildsDiffDependencyModel) diffModel);
            } else {
                diffModel = new BuildsDiffArtifactModel();
            }

            RepoPath repoPath = diffEntry.getValue().rightValue().getRepoPath();
            BuildRepoPath buildRepoPath = getBuildRepoPath(repoPath);

            diffModel.setName(diffEntry.getValue().leftValue().getId());
            diffModel.setDiffName(diffEntry.getValue().rightValue().getId());
            diffModel.setModule(diffEntry.getValue().rightValue().getModuleId());
            diffModel.setStatus(BuildsDiffStatus.UPDATED);
            diffModel.setRepoPath(buildRepoPath);
            diffModel.setType(diffEntry.getValue().rightValue().getType());
            diffModel.setSha1(diffEntry.getValue().rightValue().getSha1());
            diffModel.setMd5(diffEntry.getValue().rightValue().getMd5());

            buildsDiffList.add(diffModel);
        }
    }

    /**
     * Adds SCOPE for each entry whose left and right scope sets differ; Objects.equals treats two
     * null sets as equal and a null set against an empty one as different.
     */
    private void checkDependencyDiffFields(Map<String, MapDifference.ValueDifference<BuildItemDiff>> diffSameHash,
            BuildsDiffDependencyModel diffModel) {
        for (Map.Entry<String, MapDifference.ValueDifference<BuildItemDiff>> diffEntry : diffSameHash.entrySet()) {
            Set<String> rightScopes = diffEntry.getValue().rightValue().getScopes();
            Set<String> leftScopes = diffEntry.getValue().leftValue().getScopes();
            if (!Objects.equals(rightScopes, leftScopes)) {
                diffModel.addBuildsDiffValue(BuildsDiffValue.SCOPE);
            }
        }
    }
    /**
     * Two items count as the same logical file when both base id and type match;
     * StringUtils.equals treats two nulls as equal, so items lacking both fields also pair up.
     */
    private boolean artifactDiffAreTheSame(BuildItemDiff firstArtifactDiff, BuildItemDiff secondArtifactDiff) {
        return StringUtils.equals(firstArtifactDiff.getBaseId(), secondArtifactDiff.getBaseId()) &&
                StringUtils.equals(firstArtifactDiff.getType(), secondArtifactDiff.getType());
    }

    /**
     * Copies repository key and path into the model type; a null path yields null, so rows without
     * a resolved location carry no repo path.
     */
    @Nullable
    private static BuildRepoPath getBuildRepoPath(@Nullable RepoPath repoPath) {
        return Objects.isNull(repoPath) ? null : new BuildRepoPath(repoPath.getRepoKey(), repoPath.getPath());
    }
}
