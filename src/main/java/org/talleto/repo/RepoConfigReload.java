package org.talleto.repo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.repo.RepoType;

/**
 * A repository whose config must be reloaded (created, updated or deleted elsewhere), as passed
 * between the repo config cache and the other nodes.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RepoConfigReload implements RepoConfigChangeReload {
    private String repoKey;
    private RepoDetailsType repoType;
    private RepoType packageType;
    private RepoConfigChange.ConfigAction configAction;
    private Long modification;
}
