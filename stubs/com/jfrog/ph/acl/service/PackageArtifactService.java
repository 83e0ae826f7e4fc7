// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.model.PackageArtifact;
import com.jfrog.ph.acl.model.PackageDownloadContext;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.talleto.common.resource.BaseResource;

/**
 * Reads artifacts for the package handler and sends its HTTP requests to remote repositories.
 */
public interface PackageArtifactService {

    PackageArtifact getArtifact(String repoKey, String path) throws PackageException;

    BaseResource getResource(PackageDownloadContext packageDownloadContext) throws PackageException;

    CloseableHttpResponse executeRemoteHttpRequest(String remoteRepoKey, HttpRequestBase httpRequest) throws PackageException;
}
