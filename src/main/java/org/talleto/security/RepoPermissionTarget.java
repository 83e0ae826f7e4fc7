package org.talleto.security;

import java.util.List;
import java.util.Set;

/**
 * A permission target over repositories: the repository keys ("ANY", "ANY LOCAL" and "ANY
 * REMOTE" stand for all repositories of that kind) and the include and exclude path patterns
 * (Ant style, e.g. "**" or "org/acme/**").
 */
public interface RepoPermissionTarget extends PermissionTarget {

    Set<String> getRepoKeys();

    List<String> getIncludes();

    List<String> getExcludes();

    /**
     * @return the include patterns as one comma-separated string
     */
    String getIncludesPattern();

    /**
     * @return the exclude patterns as one comma-separated string
     */
    String getExcludesPattern();
}
