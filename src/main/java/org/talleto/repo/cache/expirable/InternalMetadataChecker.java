package org.talleto.repo.cache.expirable;

import jakarta.annotation.Nullable;

/**
 * Tells the internal metadata of repositories: files the server keeps for itself under the
 * internal folder of a repository. They are readable by everyone, never charged as uploads, and
 * deleted without going to the trash can.
 */
public final class InternalMetadataChecker {

    private static final String INTERNAL_FOLDER = "$$internal$$";

    private InternalMetadataChecker() {
    }

    /**
     * @param path a path inside a repository
     * @return true when one of the folders of the path is the internal folder
     */
    public static boolean isInternalMetadata(@Nullable String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        String[] segments = path.replace('\\', '/').split("/");
        for (int i = 0; i < segments.length - 1; i++) {
            if (INTERNAL_FOLDER.equals(segments[i])) {
                return true;
            }
        }
        return false;
    }
}
