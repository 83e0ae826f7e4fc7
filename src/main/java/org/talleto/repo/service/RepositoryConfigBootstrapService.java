/*
 * Marker type for the reloadable repository-config bootstrap bean.
 */
package org.talleto.repo.service;

import org.talleto.spring.ReloadableBean;

public interface RepositoryConfigBootstrapService extends ReloadableBean {
}
