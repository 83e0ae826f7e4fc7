/*
 * Maps a set of repository configs to per-type lists of config changes, which decides creates
 * versus updates when storing.
 */
package org.talleto.repo.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;

public interface RepoConfigChangesMapFunction extends
        Function<Set<? extends RepoConfig>, Map<RepoDetailsType, List<RepoConfigChange>>> {
}
