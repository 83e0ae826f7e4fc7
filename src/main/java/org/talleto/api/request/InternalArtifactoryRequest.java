package org.talleto.api.request;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import jakarta.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;

import org.talleto.repo.RepoPath;

/**
 * A download request that the server makes itself (for a package handler, a build, a job), with
 * the options such callers set. It has no body.
 */
@Getter
@Setter
public class InternalArtifactoryRequest extends ArtifactoryRequestBase {

    /**
     * Whether the download must be served by this server, never redirected to the binary store.
     */
    private final boolean disableRedirect;
    /**
     * The path the request was first made for, when it was moved to another repository.
     */
    private RepoPath originalRepoPath;
    /**
     * A URL to download the resource from instead of the remote repository's own.
     */
    private String alternativeRemoteDownloadUrl;
    /**
     * A remote site URL that replaces the remote repository's URL for this request.
     */
    private String alternateRemoteSiteUrl;
    /**
     * The HTTP method of the request to the upstream, null for GET.
     */
    private String requestMethod;
    private boolean replaceHeadRequestWithGet;
    private boolean skipEncoding;
    private boolean replicationOriginatedDownloadRequest;
    private boolean disableFolderRedirectAssertion;
    /**
     * Headers that may be passed on to the upstream of a remote repository.
     */
    @Setter(lombok.AccessLevel.NONE)
    private final Set<String> headersEligibleForDelegation = new HashSet<>();

    public InternalArtifactoryRequest(RepoPath repoPath) {
        this(repoPath, false);
    }

    public InternalArtifactoryRequest(RepoPath repoPath, boolean disableRedirect) {
        super(repoPath);
        this.disableRedirect = disableRedirect;
    }

    /**
     * Allows the header to be passed on to the upstream of a remote repository.
     */
    public void setHeaderEligibleForDelegation(String headerName) {
        headersEligibleForDelegation.add(headerName);
    }

    @Override
    public boolean isHeadOnly() {
        return "HEAD".equalsIgnoreCase(requestMethod);
    }

    /**
     * Internal download requests have no body.
     */
    @Override
    @Nullable
    public InputStream getInputStream() {
        return null;
    }

    @Override
    public long getContentLength() {
        return -1;
    }
}
