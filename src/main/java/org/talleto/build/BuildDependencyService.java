package org.talleto.build;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.build.ModuleDependency;
import org.talleto.projects.ProjectsService;
import org.talleto.projects.ProjectsUtils;
import org.talleto.storage.db.build.dao.utils.BuildsDaoUtils;
import org.talleto.storage.db.build.service.InternalBuildStoreService;
import org.talleto.storage.db.fs.entity.Node;
import org.jfrog.access.common.ResourceType;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class BuildDependencyService {
    private final ProjectsService projectsService;
    private final InternalBuildStoreService buildStoreService;

    /**
     * Fills repo key and path on each dependency in place, using one batched SHA-1 lookup; an
     * empty list skips the query.
     */
    public void populateDependenciesRepoPathData(@NonNull List<ModuleDependency> dependencies, @NonNull Optional<String> promotionRepoKey, @NonNull String buildRepoKey) {
        if (!dependencies.isEmpty()) {
            List<String> dependencySha1List = dependencies.stream().map(ModuleDependency::getSha1).toList();
            // The map is keyed by SHA-1, and a checksum with no stored node has no entry.
            Map<String, List<Node>> candidateNodesForDependencies = buildStoreService.selectDependencyNodesBySha1(dependencySha1List);
            dependencies.forEach(dependency -> populateDependencyRepoPathData(dependency, candidateNodesForDependencies, promotionRepoKey, buildRepoKey));
        }
    }

    private void populateDependencyRepoPathData(@NonNull ModuleDependency dependency, @NonNull Map<String, List<Node>> candidateNodesBySha1, @NonNull Optional<String> promotionRepoKey, @NonNull String buildRepoKey) {
        List<Node> candidateNodes = candidateNodesBySha1.get(dependency.getSha1());
        // A dependency with no matching node is left untouched rather than cleared.
        if (Objects.nonNull(candidateNodes)) {
            Node node = findPreferredDependencyNode(candidateNodes, dependency, promotionRepoKey, buildRepoKey);
            dependency.setRepoKey(node.getRepo());
            dependency.setPath(BuildsDaoUtils.getBuildNodePath(node));
        }
    }

    /**
     * Selects the most preferred node from the list of candidates based on most common characteristics to the build
     * node, following order:
     * * 1. Promotion target repo (promotionRepoKey)
     * * 2. Project that the build belongs to (buildRepoKey)
     * * 3. Name of the dependency
     */
    @NonNull
    @VisibleForTesting
    Node findPreferredDependencyNode(@NonNull List<Node> candidateNodes, @NonNull ModuleDependency dependency,
            @NonNull Optional<String> promotionRepoKey, @NonNull String buildRepoKey) {
        // Starting at 0 with the first candidate means that candidate wins when none scores, and
        // the strict > keeps the earliest on ties. The list must not be empty, since getFirst
        // throws otherwise.
        int score = 0;
        Node selectedNode = candidateNodes.getFirst();
        for (Node candidateNode : candidateNodes) {
            int newScore = getDependencyNodeCandidateScore(candidateNode, dependency, promotionRepoKey, buildRepoKey);
            if (newScore > score) {
                selectedNode = candidateNode;
                score = newScore;
            }
        }
        return selectedNode;
    }

    /**
     * Give a score to the node based on the identified most common characteristics to the builds:
     * 1. built in the promoted repo
     * 2. built in the project
     * 3. has the same name as the dependency
     * Each of these conditions adds to the current score to maintain together the score of all matching conditions.
     */
    private int getDependencyNodeCandidateScore(@NonNull Node node, @NonNull ModuleDependency dependency, @NonNull Optional<String> promotionRepoKey, @NonNull String buildRepoKey) {
        // Weights 4, 2 and 1 keep the listed order: project plus name (3) stays below the
        // promotion repo alone (4).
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

    /**
     * Checks whether the node comes from the project that the build belongs to.
     */
    private boolean isNodeFromBuildProject(@NonNull Node node, @NonNull String buildRepoKey) {
        // Objects.equals counts two null keys as the same project, so when both lookups return
        // null the node still scores 2.
        String buildProjectKey = ProjectsUtils.getProjectKeyFromBuildInfoRepoKey(buildRepoKey);
        String nodeProjectKey = projectsService.getProjectForResource(node.getRepo(), ResourceType.REPO);
        return Objects.equals(buildProjectKey, nodeProjectKey);
    }

}
