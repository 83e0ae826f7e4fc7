package org.talleto.hqc.service.fullsync;

import java.io.File;

/**
 * Handles management of the Full Sync Info records in the system repositories
 */
public interface FullSyncRecordService {

    /**
     * Save the passed file in the system repo, optionally appending the current time in millis to its name
     *
     * @return save metadata info about the saved file
     */
    FullSyncRecord saveFileToSystemRepo(File file, long lastEventId, boolean addTimestamp);

    /**
     * Save the passed file in the system repo under its own name
     *
     * @return save metadata info about the saved file
     */
    FullSyncRecord saveFileToSystemRepo(File file);

    /**
     * Removes (undeploy) file from the Full Sync directory
     *
     * @param fileName file to undeploy
     */
    void undeployFromRepo(String fileName);
}
