package org.talleto.ph;

import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.service.PackageSignedUrlService;

import jakarta.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.security.AuthenticationHelper;
import org.talleto.security.signature.SignedUrlAuthenticationToken;
import org.talleto.signature.SignedUrlService;
import org.jfrog.common.ExceptionLogUtils;
import org.springframework.security.core.Authentication;

/**
 * Adapts SignedUrlService to PackageSignedUrlService. Any exception thrown while signing is
 * rethrown as a PackageException with status 500 that keeps the original message and cause.
 */
@RequiredArgsConstructor
@Slf4j
public class PackageSignedUrlServiceImpl implements PackageSignedUrlService {

    private final SignedUrlService signedUrlService;

    /**
     * Creates a signed URL for the given repository path.
     * <p>
     * When no internal repository key is given, the URL is signed without one.
     *
     * @param serverUrl Server URL for generated URL (e.g., http://localhost:8080)
     * @param path Repository path to sign (e.g., /example-repo-local/file.txt)
     * @param internalRepoKey Internal repository key, may be blank
     * @param validForSeconds Time in seconds from now when signature expires (e.g., 3600 for 1h)
     * @param isUiRequest Whether the request comes from the UI
     * @return Complete signed URL string
     * @throws PackageException if URL creation fails
     */
    @NonNull
    @Override
    public String createSignedUrl(@NonNull String serverUrl, @NonNull String path,
                                  @Nullable String internalRepoKey,
                                  @Nullable Long validForSeconds,
                                  boolean isUiRequest) throws PackageException {
        try {
            // A null, empty or whitespace-only key selects the overload without a repository key,
            // so a blank key is never passed on for signing.
            if (StringUtils.isBlank(internalRepoKey)) {
                return signedUrlService.createSignedUrl(serverUrl, path, validForSeconds, isUiRequest);
            }

            return signedUrlService.createSignedUrl(serverUrl, path, internalRepoKey, validForSeconds, isUiRequest);
        } catch (Exception e) {
            // The warn entry records only the failure message. The debug entry passes the
            // exception as the last argument, so SLF4J also logs its stack trace.
            log.warn("Failed to sign url for params: serverUrl: '{}', path: '{}', internalRepoKey: '{}', validForSeconds: {}, isUiRequest: {}. Message: '{}'", serverUrl, path, internalRepoKey, validForSeconds, isUiRequest, e.getMessage());
            log.debug("Failed to sign url for params: serverUrl: '{}', path: '{}', internalRepoKey: '{}', validForSeconds: {}, isUiRequest: {}.", serverUrl, path, internalRepoKey, validForSeconds, isUiRequest, e);
            throw new PackageException(500, "Failed to sign url", e.getMessage(), e);
        }
    }

    /**
     * Creates a signed URL for the given repository path, signed with the given internal repository key.
     *
     * @param serverUrl Server URL for generated URL (e.g., http://localhost:8080/artifactory)
     * @param path Repository path to sign (e.g., pypi-remote/packages/file.txt)
     * @param internalRepoKey Internal repository key
     * @param validForSeconds Optional time in seconds from now when signature expires (e.g., 3600 for 1h)
     * @return Complete signed URL string
     * @throws PackageException if URL creation fails
     */
    @NonNull
    @Override
    public String createSignedUrl(@NonNull String serverUrl, @NonNull String path,
                                  @Nullable String internalRepoKey,
                                  @Nullable Long validForSeconds) throws PackageException {
        try {
            // Unlike the five-argument overload, this one always signs as a non-UI request and
            // passes the key through even when it is blank.
            return signedUrlService.createSignedUrl(serverUrl, path, internalRepoKey, validForSeconds, false);
        } catch (Exception e) {
            String logMessage = String.format("Failed to sign url for params: serverUrl: '%s', path: '%s', internalRepoKey: '%s', validForSeconds: %s", serverUrl, path, internalRepoKey, validForSeconds);
            ExceptionLogUtils.debugOrWarn(log, logMessage, e);
            throw new PackageException(500, "Failed to sign url", e.getMessage(), e);
        }
    }

    /**
     * Returns the internal repository only when the current authentication is a signed-URL token.
     * It returns null for any other authentication, and also when there is none, because
     * instanceof is false for null.
     */
    @Nullable
    @Override
    public String getInternalRepoFromSignedUrlAuthentication() {
        Authentication authentication = AuthenticationHelper.getAuthentication();
        if (authentication instanceof SignedUrlAuthenticationToken) {
            SignedUrlAuthenticationToken signedUrlAuthentication = (SignedUrlAuthenticationToken)authentication;
            return signedUrlAuthentication.getInternalRepo();
        }
        return null;
    }
}
