// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

import com.jfrog.ph.acl.exception.PackageException;

/**
 * Signed download URLs for the package handler.
 */
public interface PackageSignedUrlService {

    String createSignedUrl(String serverUrl, String path, String internalRepoKey, Long validForSeconds, boolean isUiRequest) throws PackageException;

    String createSignedUrl(String serverUrl, String path, String internalRepoKey, Long validForSeconds) throws PackageException;

    /**
     * The internal repository of the signed URL the current request was authenticated with, or
     * null.
     */
    String getInternalRepoFromSignedUrlAuthentication();
}
