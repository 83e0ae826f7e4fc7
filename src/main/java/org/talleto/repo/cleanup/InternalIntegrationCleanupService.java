/*
 * Reloadable contract: clean runs a cleanup pass; addItemToCache registers a repository path.
 */
package org.talleto.repo.cleanup;

import org.talleto.repo.RepoPath;
import org.talleto.spring.ReloadableBean;

public interface InternalIntegrationCleanupService extends ReloadableBean {

    void clean();

    void addItemToCache(RepoPath repoPath);
}
