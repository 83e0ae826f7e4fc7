package org.talleto.security;

import java.util.Set;

/**
 * A permission: its target and the entries granting permissions on it. The access identifier is
 * the permission's unique name in the sign-in server ("INTERNAL_..." for internal permissions).
 */
public interface Acl<T extends PermissionTarget> {

    T getPermissionTarget();

    Set<AceInfo> getAces();

    String getAccessIdentifier();
}
