/*
 * Turns repository config saves into events. Before a batch of config changes is saved, each
 * create, update or delete change in it is passed to the emitter as a before event. After the
 * save, each is passed as an after event.
 */
package org.talleto.repo.interceptor;

import org.talleto.repo.RepoConfigChange;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_CREATE;
import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_DELETE;
import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_UPDATE;

/**
 * Intercepts repo config create/update/delete changes and emits the relevant events.
 *
 */
@Component
public class EventRepoConfigChangeInterceptor implements RepoConfigChangeInterceptor {

    private final RepoConfigCudEventEmitter eventEmitter;

    @Autowired
    public EventRepoConfigChangeInterceptor(RepoConfigCudEventEmitter eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

    @Override
    public void onBeforeSave(RepoConfigChanges repoConfigChanges) {
        for (RepoConfigChange change :
                repoConfigChanges.filterBy(REPO_CREATE, REPO_UPDATE, REPO_DELETE)) {
            eventEmitter.emitBefore(change);
        }
    }

    @Override
    public void onAfterSave(RepoConfigChanges repoConfigChanges) {
        for (RepoConfigChange change :
                repoConfigChanges.filterBy(REPO_CREATE, REPO_UPDATE, REPO_DELETE)) {
            eventEmitter.emitAfter(change);
        }
    }
}
