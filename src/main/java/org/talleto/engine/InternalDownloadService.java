package org.talleto.engine;

import org.talleto.api.request.DownloadService;
import org.talleto.spring.ReloadableBean;

/**
 * Internal adaptation of {@link DownloadService}
 */
public interface InternalDownloadService extends DownloadService, ReloadableBean {
}
