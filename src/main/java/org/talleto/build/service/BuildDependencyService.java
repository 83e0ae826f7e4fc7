package org.talleto.build.service;

import com.google.common.annotations.VisibleForTesting;
import com.jfrog.build.acl.model.BuildNode;
import com.jfrog.build.api.ModuleDependency;
import com.jfrog.build.dao.util.BuildsDaoUtils;
import com.jfrog.build.service.InternalBuildStoreService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.projects.ProjectsService;
import org.talleto.projects.ProjectsUtils;
import org.jfrog.access.common.ResourceType;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class BuildDependencyService {
    private final ProjectsService projectsService;
    private final InternalBuildStoreService buildStoreService;

    /**
     * Populate modules data with repoPath and repoKey based on the modules in the system
     *
     * @param dependencies The list of the dependencies in the build
     * @param promotionRepoKey The repoKey in which the promotion was made
     * @param buildRepoKey The repoKey of the build. This field is used to link between project and build
     */
    public void populateDependenciesRepoPathData(
            @NonNull List<ModuleDependency> dependencies, @NonNull Optional<String> promotionRepoKey, @NonNull String buildRepoKey) {
        if (!dependencies.isEmpty()) {
            List<String> sha1s = dependencies.stream().map(ModuleDependency::getSha1).toList();

            // Map each sha1 to all its corresponding nodes
            Map<String, List<BuildNode>> nodesBySha1 = buildStoreService.selectDependencyNodesBySha1(sha1s);

            dependencies.forEach(dependency -> populateDependencyRepoPathData(dependency, nodesBySha1,
                    promotionRepoKey, buildRepoKey));
        }
    }


    private void populateDependencyRepoPathData(@NonNull ModuleDependency dependency,
            @NonNull Map<String, List<BuildNode>> candidateNodesBySha1, @NonNull Optional<String> promotionRepoKey,
            @NonNull String buildRepoKey) {
        List<BuildNode> candidateNodes = candidateNodesBySha1.get(dependency.getSha1());
        if (Objects.nonNull(candidateNodes)) {
            BuildNode node = findPreferredDependencyNode(candidateNodes, dependency, promotionRepoKey, buildRepoKey);
            dependency.setRepoKey(node.getRepo());
            dependency.setPath(BuildsDaoUtils.getBuildNodePath(node));
        }
    }

    /**
     * Prioritize between candidate nodes, takes them in the following order:
     * 1. The repoKey is the promotionRepoKey.
     * 2. the node is from the same project as the build.
     * 3. The module's full name matches the node's name.
     * Otherwise, will return the first node who constructs the given sha1.
     *
     * @param candidateNodes List describes from which node the artifact was deployed. The list entries were chosen by the sha1
     * @param dependency Represent a dependency in a module
     * @param promotionRepoKey The repoKey in which the promotion was made
     * @param buildRepoKey The repoKey of the build. This field is used to link between project and build
     * @return The best node to be linked to the module according to the criteria.
     */
    @NonNull
    @VisibleForTesting
    BuildNode findPreferredDependencyNode(@NonNull List<BuildNode> candidateNodes, @NonNull ModuleDependency dependency,
            @NonNull Optional<String> promotionRepoKey, @NonNull String buildRepoKey) {
        int score = 0;
        BuildNode selectedNode = candidateNodes.getFirst();
        for (BuildNode candidateNode : candidateNodes) {
            int newScore = getDependencyNodeCandidateScore(candidateNode, dependency, promotionRepoKey, buildRepoKey);
            if (newScore > score) {
                selectedNode = candidateNode;
                score = newScore;
            }
        }
        return selectedNode;
    }

    private int getDependencyNodeCandidateScore(@NonNull BuildNode node, @NonNull ModuleDependency dependency,
            @NonNull Optional<String> promotionRepoKey, @NonNull String buildRepoKey) {
        int score = 0;

        if (promotionRepoKey.isPresent() && node.getRepo().equals(promotionRepoKey.get())) {
            score += 4;
        }
        if (isNodeFromBuildProject(node, buildRepoKey)) {
            score += 2;
        }
        if (node.getName().equals(dependency.getName())) {
            score += 1;
        }

        return score;
    }

    private boolean isNodeFromBuildProject(@NonNull BuildNode node, @NonNull String buildRepoKey) {
        String buildProjectKey = ProjectsUtils.getProjectKeyFromBuildInfoRepoKey(buildRepoKey);
        String nodeProjectKey = projectsService.getProjectForResource(node.getRepo(), ResourceType.REPO);
        return Objects.equals(buildProjectKey, nodeProjectKey);
    }

}
