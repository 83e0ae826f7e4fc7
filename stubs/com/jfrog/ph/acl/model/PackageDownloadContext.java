// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.model;

import com.jfrog.ph.acl.virtual.resolution.PackageRequestContext;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A download asked for by the package handler: repository and path plus the request details that
 * shape how the server serves it. Unset values keep the server's defaults.
 */
public class PackageDownloadContext implements PackageRequestContext {
    private final String repoKey;
    private final String path;
    private String originalRepoKey;
    private String alternativeUrl;
    private String servletContextUrl;
    private Map<String, String> requestHeaders = new HashMap<>();
    private Set<String> delegationAllowedHeaders = new HashSet<>();
    private String zipResourcePath;
    private String overrideRemoteSiteUrl;
    private String httpMethod;
    private boolean disableRedirect;
    private boolean replaceHeadRequestWithGet;
    private boolean skipEncoding;
    private boolean replicationOriginatedDownloadRequest;
    private boolean disableFolderRedirectAssertion;
    private boolean skipPackageUsageTrack;

    public PackageDownloadContext(String repoKey, String path) {
        this.repoKey = repoKey;
        this.path = path;
    }

    @Override
    public String getRepoKey() {
        return repoKey;
    }

    @Override
    public String getPath() {
        return path;
    }

    public String getOriginalRepoKey() {
        return originalRepoKey;
    }

    public void setOriginalRepoKey(String originalRepoKey) {
        this.originalRepoKey = originalRepoKey;
    }

    @Override
    public String getAlternativeUrl() {
        return alternativeUrl;
    }

    public void setAlternativeUrl(String alternativeUrl) {
        this.alternativeUrl = alternativeUrl;
    }

    @Override
    public String getServletContextUrl() {
        return servletContextUrl;
    }

    public void setServletContextUrl(String servletContextUrl) {
        this.servletContextUrl = servletContextUrl;
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public Set<String> getDelegationAllowedHeaders() {
        return delegationAllowedHeaders;
    }

    public void setDelegationAllowedHeaders(Set<String> delegationAllowedHeaders) {
        this.delegationAllowedHeaders = delegationAllowedHeaders;
    }

    public String getZipResourcePath() {
        return zipResourcePath;
    }

    public void setZipResourcePath(String zipResourcePath) {
        this.zipResourcePath = zipResourcePath;
    }

    public String getOverrideRemoteSiteUrl() {
        return overrideRemoteSiteUrl;
    }

    public void setOverrideRemoteSiteUrl(String overrideRemoteSiteUrl) {
        this.overrideRemoteSiteUrl = overrideRemoteSiteUrl;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public boolean isDisableRedirect() {
        return disableRedirect;
    }

    public void setDisableRedirect(boolean disableRedirect) {
        this.disableRedirect = disableRedirect;
    }

    public boolean isReplaceHeadRequestWithGet() {
        return replaceHeadRequestWithGet;
    }

    public void setReplaceHeadRequestWithGet(boolean replaceHeadRequestWithGet) {
        this.replaceHeadRequestWithGet = replaceHeadRequestWithGet;
    }

    public boolean isSkipEncoding() {
        return skipEncoding;
    }

    public void setSkipEncoding(boolean skipEncoding) {
        this.skipEncoding = skipEncoding;
    }

    public boolean isReplicationOriginatedDownloadRequest() {
        return replicationOriginatedDownloadRequest;
    }

    public void setReplicationOriginatedDownloadRequest(boolean replicationOriginatedDownloadRequest) {
        this.replicationOriginatedDownloadRequest = replicationOriginatedDownloadRequest;
    }

    public boolean isDisableFolderRedirectAssertion() {
        return disableFolderRedirectAssertion;
    }

    public void setDisableFolderRedirectAssertion(boolean disableFolderRedirectAssertion) {
        this.disableFolderRedirectAssertion = disableFolderRedirectAssertion;
    }

    public boolean isSkipPackageUsageTrack() {
        return skipPackageUsageTrack;
    }

    public void setSkipPackageUsageTrack(boolean skipPackageUsageTrack) {
        this.skipPackageUsageTrack = skipPackageUsageTrack;
    }
}
