package org.talleto.model;

import java.util.HashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.repo.RepoConfigReload;

/**
 * Repository config changes passed on to the other nodes: the repositories created or updated, the
 * repositories deleted, or {@code all} to reload every repository config.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RepoConfigPropagationModel {
    private Set<RepoConfigReload> repoConfigCreateOrUpdate = new HashSet<>();
    private Set<RepoConfigReload> repoConfigDelete = new HashSet<>();
    private boolean all;
}
