/*
 * Implements FederatedFullSyncRepoService as a Spring bean with no full-sync storage behind it.
 * Calls that would create the repo, dry-deploy or undeploy a file, or validate the system repo
 * throw UnsupportedOperationException. Deploy, download and property lookups instead return
 * neutral values without reading the stream or path.
 */
package org.talleto.federation;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;

import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Service;

@Service
public class DefaultFederatedFullSyncRepoServiceImpl implements FederatedFullSyncRepoService{

    @Override
    public void createFullSyncRepo() {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Returns null without reading inputStream, so no RepoPath results and closing the stream
     * stays the caller's job.
     */
    @Override
    public RepoPath deployFullSyncFile(String targetPath, InputStream inputStream, long contentLength)
            throws FullSyncException {
        return null;
    }

    @Override
    public RepoPath deployDryFullSyncFile(String targetPath, InputStream inputStream, String localFailedReqsUrl,
                                          String localFailedReqsKey, String localFailedReqsValue) throws FullSyncException {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Override
    public void undeployFullSyncFile(String targetRepoPath) throws FullSyncException {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    /**
     * Returns null for any repoPath rather than a Response object, so callers get neither content
     * nor a status code.
     */
    @Override
    public Response downloadFullSyncFile(String repoPath) throws FullSyncException {
        return null;
    }

    /**
     * Returns 0 for any path and key; the declared FullSyncException is never thrown here.
     */
    @Override
    public long getFullSyncFileProperty(String repoPath, String key) throws FullSyncException {
        return 0;
    }

    @Override
    public void validateSystemRepo() {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Nonnull
    private String getUnsupportedMessage() {
        return "Unsupported operation: federated";
    }
}
