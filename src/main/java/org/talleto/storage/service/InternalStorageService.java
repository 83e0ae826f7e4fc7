package org.talleto.storage.service;

import org.talleto.spring.ReloadableBean;
import org.talleto.storage.StorageService;

/**
 * Collection of miscellaneous methods related to the management of the storage service
 */
public interface InternalStorageService extends StorageService, ReloadableBean {

}
