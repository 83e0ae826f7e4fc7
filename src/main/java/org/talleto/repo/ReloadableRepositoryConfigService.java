/*
 * Joins repository configuration, reloadable-bean and pre-context-creation listener contracts,
 * declaring nothing of its own.
 */
package org.talleto.repo;

import org.talleto.api.config.RepositoryConfigService;
import org.talleto.spring.BeforeContextCreationListener;
import org.talleto.spring.ReloadableBean;

public interface ReloadableRepositoryConfigService extends RepositoryConfigService, ReloadableBean, BeforeContextCreationListener {
}
