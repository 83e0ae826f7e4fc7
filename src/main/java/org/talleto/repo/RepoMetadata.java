package org.talleto.repo;

import java.util.List;

import jakarta.annotation.Nullable;

/**
 * Facts about a repository that repo config events carry: its project (null for none or the
 * global default project), whether it is shared with other projects, whether it has an enabled
 * replication, and its environments.
 */
public record RepoMetadata(@Nullable String project, boolean hasSharedProjects, boolean hasReplication,
                           List<String> environments) {

    private static final RepoMetadata EMPTY = new RepoMetadata(null, false, false, List.of());

    public RepoMetadata {
        environments = environments == null ? List.of() : List.copyOf(environments);
    }

    public static RepoMetadata empty() {
        return EMPTY;
    }
}
