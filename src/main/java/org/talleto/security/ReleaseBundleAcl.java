package org.talleto.security;

/**
 * A permission over release bundles.
 */
public interface ReleaseBundleAcl extends Acl<ReleaseBundlePermissionTarget> {
}
