package org.talleto.spring;

import java.util.List;
import java.util.Map;

import org.talleto.repo.ReferencedConfigChange;
import org.talleto.repo.RepoConfigReload;
import org.talleto.repo.RepoDetailsType;

/**
 * Told when repository configs are reloaded: created, updated or deleted repositories, and
 * repositories reloaded because a configuration they refer to changed.
 */
public interface RepoConfigChangeListener {

    default void onRepoConfigReload(Map<RepoDetailsType, List<RepoConfigReload>> repoConfigReload) {
    }

    default void reloadOnReferencedConfigChange(List<ReferencedConfigChange> referencedConfigChanges) {
    }
}
