// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.virtual.resolution.PackageUploadContext;
import java.io.InputStream;
import org.talleto.fs.RepoResource;

/**
 * Stores content for the package handler.
 */
public interface PackageUploadService {

    void upload(PackageUploadContext uploadContext) throws PackageException;

    /**
     * Saves the stream straight into a remote repository's cache or a virtual repository.
     */
    RepoResource uploadToVirtualOrRemoteCache(String repoKey, String path, InputStream inputStream) throws PackageException;

    RepoResource uploadToVirtualOrRemoteCache(String repoKey, String path, InputStream inputStream, boolean logTraffic) throws PackageException;
}
