package org.talleto.api.download;

/**
 * Public face of the download of a whole folder as one archive.
 */
public interface FolderDownloadService {
}
