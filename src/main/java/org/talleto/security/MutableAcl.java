package org.talleto.security;

import java.util.Set;

/**
 * A permission that can be changed.
 */
public interface MutableAcl<T extends PermissionTarget> extends Acl<T> {

    void setPermissionTarget(T permissionTarget);

    /**
     * @return the entries themselves (changes to the set change the permission)
     */
    Set<AceInfo> getMutableAces();
}
