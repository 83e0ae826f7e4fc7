package org.talleto.repo.interceptor;

import java.util.List;
import java.util.Map;

import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;

/**
 * Called before and after repository config changes are saved. The changes are given either as
 * {@link RepoConfigChanges} or as the map underneath it (changes per repository kind); an
 * interceptor overrides the form it works with. Callers call the {@link RepoConfigChanges} form,
 * which hands over to the map form unless overridden. The map and its lists are mutable: an
 * interceptor may add, change or drop changes before they are saved.
 */
public interface RepoConfigChangeInterceptor {

    default void onBeforeSave(Map<RepoDetailsType, List<RepoConfigChange>> mutableRepoConfigChanges) {
    }

    default void onBeforeSave(RepoConfigChanges repoConfigChanges) {
        onBeforeSave(repoConfigChanges.getMutableRepoConfigChanges());
    }

    default void onAfterSave(Map<RepoDetailsType, List<RepoConfigChange>> repoConfigChanges) {
    }

    default void onAfterSave(RepoConfigChanges repoConfigChanges) {
        onAfterSave(repoConfigChanges.getMutableRepoConfigChanges());
    }
}
