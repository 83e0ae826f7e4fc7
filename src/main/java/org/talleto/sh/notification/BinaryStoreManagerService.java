/*
 * Marker interface that adds no members beyond those of ReloadableBean.
 */
package org.talleto.sh.notification;

import org.talleto.spring.ReloadableBean;

public interface BinaryStoreManagerService extends ReloadableBean {
}
