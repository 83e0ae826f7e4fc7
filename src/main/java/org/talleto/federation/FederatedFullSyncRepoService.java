/*
 * Declares how full-sync files are created, deployed (also as a dry run), removed, downloaded and
 * read in a system repository. Each file operation reports failure through the checked
 * FullSyncException; creating and validating the repository do not declare it.
 */
package org.talleto.federation;

import jakarta.ws.rs.core.Response;

import java.io.InputStream;

import org.talleto.repo.RepoPath;

/**
 * The system repository that holds the files of federation full syncs.
 */
public interface FederatedFullSyncRepoService {

    void createFullSyncRepo();

    /**
     * Returns the path the file ended up at; the length comes with the stream.
     */
    RepoPath deployFullSyncFile(String targetPath, InputStream inputStream, long contentLength) throws FullSyncException;

    RepoPath deployDryFullSyncFile(String targetPath, InputStream inputStream, String localFailedReqsUrl, String localFailedReqsKey, String localFailedReqsValue) throws FullSyncException;

    void undeployFullSyncFile(String targetRepoPath) throws FullSyncException;

    Response downloadFullSyncFile(String repoPath) throws FullSyncException;

    long getFullSyncFileProperty(String repoPath, String key) throws FullSyncException;

    void validateSystemRepo();
}
