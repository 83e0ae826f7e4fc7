// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.model;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.jfrog.ph.acl.virtual.resolution.PackageUploadContext;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * An upload asked for by the package handler. Setters return this context so calls can be
 * chained. A content length of zero or less means unknown.
 */
public class PackageUploadContextImpl implements PackageUploadContext {
    private final String repoKey;
    private final String path;
    private InputStream content;
    private boolean systemGenerated;
    private Map<String, String> requestHeaders = new HashMap<>();
    private String sha1;
    private String sha256;
    private String md5;
    private boolean skipPackageUsageTrack;
    private long contentLength = -1;
    private SetMultimap<String, String> attributes = HashMultimap.create();

    public PackageUploadContextImpl(String repoKey, String path) {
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

    @Override
    public InputStream getContent() {
        return content;
    }

    public PackageUploadContextImpl setContent(InputStream content) {
        this.content = content;
        return this;
    }

    @Override
    public boolean isSystemGenerated() {
        return systemGenerated;
    }

    public PackageUploadContextImpl setSystemGenerated(boolean systemGenerated) {
        this.systemGenerated = systemGenerated;
        return this;
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public PackageUploadContextImpl setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
        return this;
    }

    @Override
    public String getSha1() {
        return sha1;
    }

    public PackageUploadContextImpl setSha1(String sha1) {
        this.sha1 = sha1;
        return this;
    }

    @Override
    public String getSha256() {
        return sha256;
    }

    public PackageUploadContextImpl setSha256(String sha256) {
        this.sha256 = sha256;
        return this;
    }

    @Override
    public String getMd5() {
        return md5;
    }

    public PackageUploadContextImpl setMd5(String md5) {
        this.md5 = md5;
        return this;
    }

    @Override
    public boolean isSkipPackageUsageTrack() {
        return skipPackageUsageTrack;
    }

    public PackageUploadContextImpl setSkipPackageUsageTrack(boolean skipPackageUsageTrack) {
        this.skipPackageUsageTrack = skipPackageUsageTrack;
        return this;
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }

    public PackageUploadContextImpl setContentLength(long contentLength) {
        this.contentLength = contentLength;
        return this;
    }

    @Override
    public SetMultimap<String, String> getAttributes() {
        return attributes;
    }

    public PackageUploadContextImpl setAttributes(SetMultimap<String, String> attributes) {
        this.attributes = attributes;
        return this;
    }
}
