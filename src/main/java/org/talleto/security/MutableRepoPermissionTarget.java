package org.talleto.security;

import java.util.Set;

/**
 * A repository permission target that can be changed.
 */
public interface MutableRepoPermissionTarget extends RepoPermissionTarget {

    void setRepoKeys(Set<String> repoKeys);
}
