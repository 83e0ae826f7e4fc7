/*
 * Builds and parses the slash-separated paths used for release bundles: the export zip location,
 * the "_intransit" transaction path, and paths inside the "_intransit" repo. It also gathers every
 * ancestor folder of a list of bundle nodes and groups those folders by depth, deepest first, so a
 * caller can walk them bottom up. Both in-transit parsers rely on validateInTransitAndSplit, which
 * requires the repo key "_intransit" and more than three path segments. Segment 0 is the repo key,
 * 1 the bundle name and 2 the version.
 */
package org.talleto.release.bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.tuple.Pair;
import org.talleto.api.rest.distribution.bundle.models.ArtifactsBundleModel;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.storage.db.bundle.model.BundleNode;
import org.talleto.storage.db.bundle.model.DBArtifactsBundle;
import org.talleto.storage.db.fs.util.NodeUtils;
import org.jfrog.client.util.PathUtils;

/**
 * Helper util methods for structuring ReleaseBundle path
 */
@UtilityClass
public class ReleaseBundleUtils {

    @NonNull
    public static RepoPath buildExportFileRepoPath(
            @NonNull String bundleName, @NonNull String bundleVersion, @NonNull String storingRepo) {
        // Name "app" and version "1.0" give "app/1.0/app-1.0.zip" inside storingRepo.
        String repoPath = String.format("%s/%s/%s-%s.zip", bundleName, bundleVersion, bundleName, bundleVersion);
        return RepoPathFactory.create(storingRepo, repoPath);
    }

    @NonNull
    public static ArtifactsBundleModel convertToArtifactsBundleModel(@NonNull final DBArtifactsBundle artifactsBundle) {
        return new ArtifactsBundleModel(artifactsBundle.getId(), artifactsBundle.getName(), artifactsBundle.getVersion(),
                artifactsBundle.getStatus(), artifactsBundle.getType(), artifactsBundle.getStoringRepo());
    }

    @NonNull
    public static String generateTransactionPath(@NonNull String bundleName, @NonNull String bundleVersion) {
        // Gives "_intransit/app/1.0", the three-part shape that extractReleaseBundleNameAndVersion
        // reads back.
        return String.join("/", "_intransit", bundleName, bundleVersion);
    }

    @NonNull
    public static RepoPath extractTargetPathFromIntransitPath(@NonNull final RepoPath intransitRepoPath) {
        String pathSeparator = Character.toString('/');
        String[] pathParts = validateInTransitAndSplit(intransitRepoPath);
        // Skips the repo key, name and version segments, so "_intransit/app/1.0/libs/a.jar"
        // becomes "libs/a.jar".
        String extractedPath = String.join(pathSeparator, Arrays.copyOfRange(pathParts, 3, pathParts.length));
        return RepoPathFactory.create(extractedPath);
    }

    @NonNull
    public static Pair<String, String> extractReleaseBundleNameAndVersion(@NonNull String transactionPath) {
        String[] transactionParts = transactionPath.split("/");
        // String.split drops trailing empty strings, so "_intransit/app/1.0/" still counts as
        // three parts. Segment 0 is taken as a prefix and is never compared with "_intransit".
        if (transactionParts.length != 3) {
            throw new IllegalArgumentException("Unexpected Formatting of the " +
                    "transactionPath. expecting 3 parts separated by '/' but got: " + transactionPath);
        }
        return Pair.of(transactionParts[1], transactionParts[2]);
    }

    /**
     * Group folder paths into a set by their depth
     * Deep to shallow. Skip depth 1
     */
    @NonNull
    public static Map<Integer, Set<String>> getDepthFolderPathsMap(@NonNull final Set<String> folderPaths) {
        // The comparator is reversed, so iteration runs from the deepest depth to the shallowest.
        Map<Integer, Set<String>> depthFolderPathsMap = new TreeMap<>((o1, o2) -> o1.compareTo(o2) * -1);
        for (String path : folderPaths) {
            int depth = NodeUtils.getDepth(path);
            depthFolderPathsMap.computeIfAbsent(depth, k -> new HashSet<>()).add(path);
        }

        // Depth 1 entries are not handled
        depthFolderPathsMap.remove(1);
        return depthFolderPathsMap;
    }

    /**
     * Collect all paths of the parent folders of the file path or directory path.
     * Prevent duplicate parents
     */
    @NonNull
    public static Set<String> getPotentialFolderPathsToDelete(@NonNull final List<BundleNode> bundleNodes) {
        Set<String> potentialFolderPathsToDelete = new HashSet<>();
        bundleNodes.forEach(bundleNode -> {
            String folderPath = bundleNode.getRepoPath();
            // A file node is replaced by its parent folder, so only folders reach the ancestor
            // walk.
            if (!PathUtils.isDirectoryPath(folderPath)) {
                folderPath = PathUtils.getParent(folderPath);
            }

            // An empty path is skipped, so a file with an empty parent adds nothing.
            if (!folderPath.isEmpty()) {
                // Adding into one set removes duplicates when several nodes share ancestors.
                potentialFolderPathsToDelete.addAll(getAllFolderPathsFromASingleFolderPath(folderPath));
            }
        });

        return potentialFolderPathsToDelete;
    }

    @NonNull
    private static Set<String> getAllFolderPathsFromASingleFolderPath(@NonNull String folderPath) {
        // Appends a trailing slash so the path is in folder form before the RepoPath is built.
        if (!folderPath.isEmpty() && !folderPath.endsWith("/")) {
            folderPath += "/";
        }

        RepoPath folderRepoPath = RepoPathFactory.create(folderPath);
        // A root folder has no folders to collect, so the result is an empty set.
        if (folderRepoPath.isRoot()) {
            return new HashSet<>();
        }

        Set<String> allFolderPaths = new HashSet<>();
        allFolderPaths.add(folderRepoPath.toPath());
        // Climbs the parents and keeps each one that is not root; "a/b/c/" yields the paths for c,
        // b and a.
        while (folderRepoPath != null && !folderRepoPath.isRoot()) {
            folderRepoPath = folderRepoPath.getParent();
            if (folderRepoPath != null && !folderRepoPath.isRoot()) {
                allFolderPaths.add(folderRepoPath.toPath());
            }
        }
        return allFolderPaths;
    }

    @NonNull
    public static Pair<String, String> extractReleaseBundleNameAndVersionFromIntransitPath(
            @NonNull final RepoPath repoPath) {

        String[] pathParts = validateInTransitAndSplit(repoPath);
        return Pair.of(pathParts[1], pathParts[2]);
    }

    @NonNull
    private static String[] validateInTransitAndSplit(@NonNull RepoPath repoPath) {
        if (!repoPath.getRepoKey().equals("_intransit")) {
            throw new IllegalArgumentException("Unexpected repo path. expected _intransit repo path, got: " + repoPath.getPath());
        }

        String pathSeparator = Character.toString('/');
        String[] pathParts = repoPath.toPath().split(pathSeparator);
        // At least four segments are needed: repo key, name, version and one more.
        // "_intransit/app/1.0" alone is rejected.
        if (pathParts.length <= 3) {
            throw new IllegalArgumentException("repo path of _intransit is too short. expected format is _intransit/bundleName/bundleVersion/path. got: " + repoPath.getPath());
        }

        return pathParts;
    }

}
