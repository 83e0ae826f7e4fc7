package org.talleto.security;

/**
 * A permission target over builds: the build-info repositories and the include and exclude
 * patterns over build paths ("build name/build number...").
 */
public interface BuildPermissionTarget extends RepoPermissionTarget {
}
