package org.talleto.repo;

import java.util.List;

/**
 * The repositories of a config reload.
 */
public interface RepoConfigChangesReload {

    /**
     * @return the reloaded repositories whose action is one of the given actions
     */
    List<? extends RepoConfigChangeReload> filterBy(RepoConfigChange.ConfigAction... configActions);
}
