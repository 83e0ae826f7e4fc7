package org.talleto.security;

/**
 * A permission over builds.
 */
public interface BuildAcl extends Acl<BuildPermissionTarget> {
}
