/*
 * Turns the result of a repository resource lookup into the matching PackageException, choosing
 * the subtype and HTTP status from the resource's concrete class and status code.
 * assertValidResource tests a resource with isValidResource and, when the test fails, throws
 * whatever createResourceException builds. For a 403 on an unfound resource, the choice between
 * 401 and 403 depends on whether the current user is anonymous according to the security service.
 * Each built exception carries a detailed message naming the repo and path, and where the
 * constructor takes two messages it is kept apart from the short public one.
 */
package org.talleto.ph.exception;

import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.exception.PackageExpiredException;
import com.jfrog.ph.acl.exception.PackageForbiddenException;
import com.jfrog.ph.acl.exception.PackageNotFoundException;
import com.jfrog.ph.acl.exception.PackagePatternAssertionException;

import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.talleto.api.security.SecurityService;
import org.talleto.fs.RepoResource;
import org.talleto.resource.BlockedRepoResource;
import org.talleto.resource.ExpiredRepoResource;
import org.talleto.resource.UnfoundRepoResource;
import org.talleto.spring.InternalContextHelper;

import static org.talleto.resource.UnfoundRepoResourceReason.Reason.INCLUDE_EXCLUDE_PATTERN;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class PackageResourceExceptionUtil {

    /**
     * Creates a PackageException from a RepoResource.
     * @param info the RepoResource to convert
     * @return PackageException representing the RepoResource status
     */
    public static PackageException createResourceException(RepoResource info) {
        // The checks run in this order: unfound, then blocked, then expired. Any other resource, a
        // found one included, falls through to not found.
        if (info instanceof UnfoundRepoResource) {
            UnfoundRepoResource resource = (UnfoundRepoResource) info;
            return switch (resource.getStatusCode()) {
                // A 403 may still turn into a 401 for an anonymous caller; see
                // shouldSendAuthChallenge.
                case HttpStatus.SC_FORBIDDEN -> forbiddenOrNoAuthorization(resource.getStatusCode(), info);
                case HttpStatus.SC_CONFLICT -> conflictException(info.getRepoKey(), info.getPath(), resource.getDetail());
                // Any other status code gives a not-found exception, unless the reason is an
                // include/exclude pattern, in which case the resource detail becomes the message.
                default -> (resource.getReason() == INCLUDE_EXCLUDE_PATTERN) ?
                        packagePatternAssertionException(resource.getDetail()) : artifactNotFoundException(info.getRepoKey(), info.getPath());
            };
        }
        if (info instanceof BlockedRepoResource) {
            BlockedRepoResource blockedResource = (BlockedRepoResource) info;
            return blockedException(
                    blockedResource.getRepoKey(),
                    blockedResource.getPath(),
                    blockedResource.getMessage(),
                    blockedResource.getBlockedType()
            );
        }

        if (info instanceof ExpiredRepoResource) {
            return resourceExpiredException(info.getRepoKey(), info.getPath());
        }

        // createResourceException does not check isFound itself, so calling it on a found resource
        // still yields this not-found exception.
        return artifactNotFoundException(info.getRepoKey(), info.getPath());
    }

    private static PackagePatternAssertionException packagePatternAssertionException(String msg) {
        // The same text serves as both the public and the detailed message.
        return new PackagePatternAssertionException(msg, msg);
    }

    /**
     * Creates a PackageForbiddenException for blocked artifacts.
     * Includes curation-specific headers if the block type is CURATION.
     */
    private static PackageException blockedException(String repoKey, String path, String blockedMessage, BlockedRepoResource.BlockedType blockedType) {
        // Headers stay empty and the public message stays generic unless the block comes from
        // curation.
        Map<String, String> headers = new HashMap<>();
        String publicResourceMessage = "Forbidden: artifact is blocked";

        // Check if the resource is blocked by curation
        if (blockedType == BlockedRepoResource.BlockedType.CURATION) {
            // The header marks the response as curation-originated; a blank curation message keeps
            // the generic public text.
            headers.put("X-Artifactory-Curation-Origin", "true");
            if (StringUtils.isNotBlank(blockedMessage)) {
                publicResourceMessage = blockedMessage;
            }
        }

        // Only this internal message names the repo and path; the public message does not.
        String message = String.format("Failed to find artifact in repo:%s, path:%s, cause: artifact blocked", repoKey, path);
        return new PackageForbiddenException(publicResourceMessage, message, headers);
    }

    /**
     * Creates a PackageNotFoundException with a standardized message.
     */
    private static PackageException artifactNotFoundException(String repoKey, String path) {
        String message = String.format("Failed to find artifact in repo:%s, path:%s, cause: not found", repoKey, path);
        return new PackageNotFoundException(message);
    }

    /**
     * Creates a PackageException for conflict scenarios.
     */
    private static PackageException conflictException(String repoKey, String path, String cause) {
        String message = String.format("Failed to find artifact in repo:%s, path:%s, cause:%s", repoKey, path, cause);
        // Status 409 is carried with the short public text "Conflict".
        return new PackageException(HttpStatus.SC_CONFLICT, "Conflict", message);
    }

    /**
     * Determines if unauthorized or forbidden access should be returned.
     */
    private static PackageException forbiddenOrNoAuthorization(int statusCode, RepoResource info) {
        if (shouldSendAuthChallenge(statusCode, info)) {
            // User is not authorized to perform this request
            return noAuthorization(info.getRepoKey(), info.getPath());
        } else {
            // User is authorized but lack enough permissions to perform the request
            return forbiddenAccess(info.getRepoKey(), info.getPath());
        }
    }

    /**
     * Creates a PackageException for unauthorized access.
     */
    private static PackageException noAuthorization(String repoKey, String path) {
        String message = String.format("User doesn't have the required authorization to access artifact in repo:%s, path:%s", repoKey, path);
        // Status 401 marks the request as unauthenticated, as opposed to the 403 from
        // forbiddenAccess.
        return new PackageException(HttpStatus.SC_UNAUTHORIZED, "Unauthorized", message);
    }

    /**
     * Creates a PackageForbiddenException for forbidden access.
     */
    private static PackageException forbiddenAccess(String repoKey, String path) {
        String message = String.format("User doesn't have permissions to access artifact in repo:%s, path:%s", repoKey, path);
        return new PackageForbiddenException("Forbidden", message);
    }


    /**
     * Creates a PackageExpiredException for expired resources.
     */
    private static PackageException resourceExpiredException(String repoKey, String path) {
        String message = String.format("Failed to download artifact in repo:%s, path:%s, cause: artifact is expired", repoKey, path);
        return new PackageExpiredException(message);
    }

    public static boolean isValidResource(RepoResource resource, boolean throwIfExpired) {
        // A resource is valid when it is found, or expired while the caller tolerates expiry, and
        // in either case not blocked. Example: an expired, unblocked resource gives true with
        // throwIfExpired false and false with true.
        return (resource.isFound() || (resource.isExpired() && !throwIfExpired)) && !resource.isBlocked();
    }

    public static void assertValidResource(RepoResource resource) throws PackageException {
        // Passing false means expired resources pass, and only missing or blocked ones throw.
        if (!isValidResource(resource, false)) {
            throw PackageResourceExceptionUtil.createResourceException(resource);
        }
    }

    private static boolean shouldSendAuthChallenge(int status, RepoResource resource) {
        // The security service is fetched from the application context on every call, so the
        // context must already be initialized.
        SecurityService securityService = InternalContextHelper.get().getSecurityService();
        // A blocked resource never triggers an authentication challenge, even for anonymous users.
        return status == HttpStatus.SC_FORBIDDEN && securityService.isAnonymous() && !resource.isBlocked();
    }


}
