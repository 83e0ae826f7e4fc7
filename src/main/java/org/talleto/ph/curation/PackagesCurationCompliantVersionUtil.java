/*
 * Builds the string keys and paths that curation code works with, namely lock keys under a fixed
 * prefix, forbidden-marker paths and default block messages, and resolves a repository key and its
 * remote base URL. The static helpers share no state beyond constants, so they can be called in
 * any order. Callers combine them, for example deriving both a lock key and a marker path from the
 * same curated path.
 */
package org.talleto.ph.curation;

import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.model.curation.CurationResponse;
import com.jfrog.ph.acl.service.PackageRepoService;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.util.RepoPathUtils;

@UtilityClass
@Slf4j
public class PackagesCurationCompliantVersionUtil {
    private static final String CURATED_LOCK = "curated-lock";
    public static final String FORBIDDEN_MARKER_SUFFIX = ".forbiddenMarker";
    public static final String FORBIDDEN_MESSAGE_PROPERTY = "message";
    public static final String PASS_THROUGH_LOCK_SUFFIX = ".passThrough";

    public enum CurationLockKind {
        BUILD,
        PASS_THROUGH
    }

    /**
     * Example: repoKey "npm-remote" and path "a/b.tgz" give "curated-lock/npm-remote/a/b.tgz" for
     * BUILD and the same key with ".passThrough" appended for PASS_THROUGH, so the two kinds never
     * share a key for one path.
     */
    public static String getCuratedLockKey(String repoKey, String curatedPath, CurationLockKind lockKind) {
        String lockPath = switch (lockKind) {
            case BUILD -> curatedPath;
            case PASS_THROUGH -> curatedPath + PASS_THROUGH_LOCK_SUFFIX;
        };
        return String.join("/", CURATED_LOCK, repoKey, lockPath);
    }

    public static String getRepoKeyWithoutCache(final String repoKey, InternalRepositoryService repositoryService) {
        // The stripped key is kept only if a remote repository exists under it; otherwise the
        // caller gets back exactly what it passed in.
        final String remoteRepoKey = RepoPathUtils.removeDashCache(repoKey);
        RemoteRepo<?, ?> remoteRepo = repositoryService.remoteRepositoryByKey(remoteRepoKey);
        if (remoteRepo == null) {
            log.debug("Remote repository {} not found without cache, return the original repo key", repoKey);
            return repoKey;
        }
        return remoteRepoKey;
    }

    public static String extractRemoteUrl(String repoKey, PackageRepoService packageRepoService) {
        try {
            String remoteUrl = packageRepoService.getRemoteRepoBaseUrl(repoKey);
            // A trailing slash is added so relative paths can be appended directly; a null or
            // blank URL is returned unchanged.
            if (StringUtils.isNotBlank(remoteUrl) && !remoteUrl.endsWith("/")) {
                remoteUrl += "/";
            }
            return remoteUrl;
        } catch (PackageException e) {
            log.warn("Failed to extract remote URL for repo: {} with an error: {}", repoKey, e.getMessage());
            log.debug("", e);
            return null;
        }
    }

    public static boolean verifyCurationResponse(CurationResponse curationResponse) {
        // An empty blocked list counts the same as no response, so this is true only when at least
        // one package is blocked.
        return curationResponse != null && !curationResponse.blockedPackages().isEmpty();
    }

    public static String getForbiddenMarkerPath(String curatePath) {
        return curatePath + FORBIDDEN_MARKER_SUFFIX;
    }

    public static String getDefaultForbiddenMessage(String packageName, String path) {
        // A null, empty or whitespace-only package name drops the name from the message and keeps
        // only the path.
        if (StringUtils.isBlank(packageName)) {
            return "This Package metadata with path %s is blocked by curation".formatted(path);
        }
        return "This Package metadata %s with path %s is blocked by curation".formatted(packageName, path);
    }
}
