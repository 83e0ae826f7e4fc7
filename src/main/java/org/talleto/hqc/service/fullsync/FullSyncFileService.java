package org.talleto.hqc.service.fullsync;

import java.io.File;

import org.talleto.repo.RepoPath;

/**
 * Saves, deploys and removes full sync files. The saving overloads return a record that ties the
 * stored file to an event id.
 */
public interface FullSyncFileService {

    /**
     * Handles saving the file to the full sync system repo
     *
     * @param file      - file to save
     * @param eventId   - last event id to keep in the returned record
     * @param timestamp - whether the current timestamp should be appended to the saved file name
     * @return - the record describing the saved file
     * @throws FullSyncException - in case of error with saving the file
     */
    FullSyncRecord saveFileToSystemRepo(File file, long eventId, boolean timestamp);

    /**
     * Handles saving the file to the full sync system repo
     */
    FullSyncRecord saveFileToSystemRepo(File file);

    /**
     * Handles undeploying a file from the full sync system repo, can be used in case of error
     * @param uri - name of the file to be undeployed
     */
    void undeployFromRepo(String uri);

    /**
     * Handles deploying the file to the given repo path
     * @param file - file to save
     * @param path - to save in
     */
    void deployToRepo(File file, RepoPath path);

    /**
     * Name suffix that marks full sync result files. The implementation returns a fixed constant.
     */
    String getFullSyncFileSuffix();
}
