package org.talleto.model.security;

import org.talleto.security.BuildPermissionTarget;

/**
 * A build permission target: build-info repositories and build path patterns.
 */
public class BuildPermissionTargetImpl extends RepoPermissionTargetImpl implements BuildPermissionTarget {

    public BuildPermissionTargetImpl(String name) {
        super(name);
    }
}
