/*
 * A permission over a repository permission target. Its target, entries and access identifier are
 * kept and compared by AbstractAclImpl, which copies the entry set or starts empty when given
 * null.
 */
package org.talleto.model.security;

import java.util.Set;

import org.talleto.security.AceInfo;
import org.talleto.security.MutableRepoAcl;
import org.talleto.security.RepoPermissionTarget;

/**
 * A repository permission.
 */
public class MutableRepoAclImpl extends AbstractAclImpl<RepoPermissionTarget> implements MutableRepoAcl {

    public MutableRepoAclImpl(RepoPermissionTarget permissionTarget, Set<? extends AceInfo> aces,
            String accessIdentifier) {
        super(permissionTarget, aces, accessIdentifier);
    }
}
