package org.talleto.model.security;

import org.talleto.security.ReleaseBundlePermissionTarget;

/**
 * A release bundle permission target: release bundle repositories and bundle path patterns.
 */
public class ReleaseBundlePermissionTargetImpl extends RepoPermissionTargetImpl
        implements ReleaseBundlePermissionTarget {

    public ReleaseBundlePermissionTargetImpl(String name) {
        super(name);
    }
}
