/*
 * Declares a service that takes remote repositories offline according to a triggers configuration,
 * which can be replaced or reloaded from the database. It also reports which repositories it took
 * offline, and whether creating a repository, changing its URL or bringing it back online is
 * blocked. It receives the context-creation callback.
 */
package org.talleto.service;

import org.talleto.repo.interceptor.modle.RemoteRepoOfflineTriggersConfig;
import org.talleto.spring.ContextCreationListener;

public interface RemoteRepoOfflineGuardService extends ContextCreationListener {

    RemoteRepoOfflineTriggersConfig getRemoteRepoOfflineGuardTriggersConfig();

    void updateTriggers(RemoteRepoOfflineTriggersConfig triggersConfig);

    void reloadTriggersFromDb();

    void evaluate();

    void onRemoteRepoUrlChanged(String key, String newUrl);

    /**
     * Whether bringing the repository back online with the given URL is blocked by the guard.
     */
    boolean isReonlineBlocked(String repoKey, String newUrl);

    boolean isOfflinedByGuard(String repoKey);

    boolean isCreateBlocked(String repoKey, String url);

    boolean isUpdateUrlBlocked(String repoKey, String currentUrl, String newUrl);

    int getOfflinedRepoCount();
}
