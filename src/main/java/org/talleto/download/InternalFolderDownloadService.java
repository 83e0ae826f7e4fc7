package org.talleto.download;

import org.talleto.api.download.FolderDownloadService;
import org.talleto.spring.ReloadableBean;

/**
 * Internal adaptation of {@link FolderDownloadService}
 */
public interface InternalFolderDownloadService extends FolderDownloadService, ReloadableBean {
}
