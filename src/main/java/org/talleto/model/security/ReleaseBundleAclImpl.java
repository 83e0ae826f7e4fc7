/*
 * A permission over a release bundle permission target. AbstractAclImpl holds its target, entry
 * set and access identifier, copies the entries it is given and starts with no entries when the
 * set is null.
 */
package org.talleto.model.security;

import java.util.Set;

import org.talleto.security.AceInfo;
import org.talleto.security.ReleaseBundleAcl;
import org.talleto.security.ReleaseBundlePermissionTarget;

/**
 * A release bundle permission.
 */
public class ReleaseBundleAclImpl extends AbstractAclImpl<ReleaseBundlePermissionTarget> implements ReleaseBundleAcl {

    public ReleaseBundleAclImpl(ReleaseBundlePermissionTarget permissionTarget, Set<? extends AceInfo> aces,
            String accessIdentifier) {
        super(permissionTarget, aces, accessIdentifier);
    }
}
