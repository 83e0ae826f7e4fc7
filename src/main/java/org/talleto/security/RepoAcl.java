package org.talleto.security;

/**
 * A permission over repositories.
 */
public interface RepoAcl extends Acl<RepoPermissionTarget> {
}
