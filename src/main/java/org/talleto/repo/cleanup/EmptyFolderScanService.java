package org.talleto.repo.cleanup;

import org.talleto.spring.ReloadableBean;

/**
 * Finds empty folders, a window of nodes per run, and hands them to folder pruning.
 */
public interface EmptyFolderScanService extends ReloadableBean {

    /**
     * Scans the next window of folders (when enabled and the system is healthy).
     */
    void scanEmptyFolders();
}
