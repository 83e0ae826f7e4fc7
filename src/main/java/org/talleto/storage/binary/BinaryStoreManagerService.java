package org.talleto.storage.binary;

import org.talleto.spring.ReloadableBean;

/**
 * Binary store related service.
 */
public interface BinaryStoreManagerService extends ReloadableBean {
}
