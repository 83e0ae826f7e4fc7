package org.talleto.security;

/**
 * A permission target over release bundles: the release bundle repositories and the include and
 * exclude patterns over bundle paths.
 */
public interface ReleaseBundlePermissionTarget extends RepoPermissionTarget {
}
