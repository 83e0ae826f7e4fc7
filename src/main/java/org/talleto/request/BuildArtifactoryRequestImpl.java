/*
 * Wraps an HTTP request by reading its whole body into memory once, during construction, capped at
 * a configured byte limit. Each later getInputStream call returns a fresh stream over the buffered
 * bytes, so the body can be read more than once. replaceContent swaps those bytes for a copy,
 * which also changes the reported content length. Checksum headers get a marker value, and all
 * other headers come from the wrapped request.
 */
package org.talleto.request;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;

import lombok.NonNull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.talleto.common.ConstantValues;
import org.talleto.exception.http.BadRequestException;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.servlet.HttpArtifactoryRequest;

public class BuildArtifactoryRequestImpl extends HttpArtifactoryRequest implements BuildArtifactoryRequest {

    private byte[] content;

    public BuildArtifactoryRequestImpl(HttpServletRequest httpRequest) throws IOException {
        super(httpRequest);
        readBuildInfoManifestContent(httpRequest);
    }

    private void readBuildInfoManifestContent(@NonNull HttpServletRequest httpRequest) throws IOException {
        long maxLength = ConstantValues.buildInfoManifestFileSizeLimitBytes.getLong();
        InputStream input = httpRequest.getInputStream();
        // Reading one byte past the limit detects an oversized body: with a limit of 1000, a
        // 1000-byte body passes, while any longer body yields exactly 1001 bytes and is rejected
        // at the check below.
        BoundedInputStream boundedInput = new BoundedInputStream(input, maxLength + 1L);
        this.content = IOUtils.toByteArray(boundedInput);
        if (this.content.length == maxLength + 1L) {
            throw new BadRequestException("Build-info manifest file size must not exceed " + maxLength + " bytes");
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(this.content);
    }

    @Override
    public void replaceContent(byte[] content) {
        this.content = content.clone();
    }

    @Override
    public long getContentLength() {
        return content.length;
    }

    @Override
    public Enumeration<String> getHeaderValues(@NonNull String headerName) {
        switch (headerName) {
            case "X-Checksum-Sha1", "X-Checksum-Md5", "X-Checksum-Sha256":
                // Our build info manifest has been modified, so should not provide the original hash.
                return Collections.enumeration(Collections.singletonList("NO_ORIG"));
            default:
                return super.getHeaderValues(headerName);
        }
    }

    @Override
    public void setRepoPath(RepoPath repoPath) {
        super.setRepoPath(repoPath);
    }
}
