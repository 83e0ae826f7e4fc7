/*
 * Wraps an HTTP request for a build-info upload and buffers the whole body into a byte array in
 * the constructor, capped by a configured size limit. Later reads come from that buffer, so the
 * body can be read repeatedly or replaced, and the content length follows the buffer. Checksum
 * headers are answered with a fixed value, while other headers pass through to the parent request.
 */
package org.talleto.build.model.request;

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
import org.talleto.repo.RepoPath;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.webapp.servlet.HttpArtifactoryRequest;

public class BuildArtifactoryRequestImpl extends HttpArtifactoryRequest implements BuildArtifactoryRequest {
    private byte[] content;

    public BuildArtifactoryRequestImpl(HttpServletRequest httpRequest) throws IOException {
        super(httpRequest);
        readBuildInfoManifestContent(httpRequest);
    }

    /**
     * This consumes the servlet input stream once and in full, so every later read must go through
     * the buffer.
     */
    private void readBuildInfoManifestContent(@NonNull HttpServletRequest httpRequest) throws IOException {
        long maxLength = ConstantValues.buildInfoManifestFileSizeLimitBytes.getLong();
        InputStream input = httpRequest.getInputStream();
        // Read one byte past the limit so an oversized body can be detected
        BoundedInputStream boundedInput = new BoundedInputStream(input, maxLength + 1);
        content = IOUtils.toByteArray(boundedInput);
        // With a limit of 1000, at most 1001 bytes are read. A result of exactly 1001 means the
        // body was larger and is rejected, while a body of 1000 bytes passes.
        if (content.length == maxLength + 1) {
            throw new BadRequestException("Build-info manifest file size must not exceed " + maxLength + " bytes");
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // A fresh stream is returned on each call, so each caller reads from the start of the
        // current content.
        return new ByteArrayInputStream(content);
    }

    @Override
    public void replaceContent(byte[] newContent) {
        // Cloning keeps later changes to the caller's array from altering the stored body.
        content = newContent.clone();
    }

    @Override
    public long getContentLength() {
        // This reports the buffered or replaced body's size, not any length the client sent.
        return content.length;
    }

    @Override
    public Enumeration<String> getHeaderValues(@NonNull String headerName) {
        switch (headerName) {
            case "X-Checksum-Sha1":
            case "X-Checksum-Md5":
            case "X-Checksum-Sha256":
                // Checksum headers sent by the client are never passed on; each one yields this
                // single fixed value.
                return Collections.enumeration(Collections.singletonList("NO_ORIG"));
        }
        return super.getHeaderValues(headerName);
    }

    @Override
    public void setRepoPath(RepoPath repoPath) {
        // Delegates to the parent's setter to satisfy the interface.
        super.setRepoPath(repoPath);
    }
}
