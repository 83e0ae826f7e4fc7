package org.talleto.fs;

/**
 * Download statistics of a stored file.
 */
public interface StatsInfo {

    /**
     * @return how many times the file was downloaded
     */
    long getDownloadCount();
}
