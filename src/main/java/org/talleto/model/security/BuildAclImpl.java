/*
 * A permission whose target is a build permission target. All of its state and behaviour come from
 * AbstractAclImpl, which copies the given entries and treats a null set as empty.
 */
package org.talleto.model.security;

import java.util.Set;

import org.talleto.security.AceInfo;
import org.talleto.security.BuildAcl;
import org.talleto.security.BuildPermissionTarget;

/**
 * A build permission.
 */
public class BuildAclImpl extends AbstractAclImpl<BuildPermissionTarget> implements BuildAcl {

    public BuildAclImpl(BuildPermissionTarget permissionTarget, Set<? extends AceInfo> aces,
            String accessIdentifier) {
        super(permissionTarget, aces, accessIdentifier);
    }
}
