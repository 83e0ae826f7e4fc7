package org.talleto.security;

/**
 * A permission over repositories that can be changed.
 */
public interface MutableRepoAcl extends RepoAcl, MutableAcl<RepoPermissionTarget> {
}
