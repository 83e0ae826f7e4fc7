// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.permission;

import java.util.Optional;

import org.jfrog.access.client.auth.AccessPrincipal;
import org.jfrog.access.common.Action;
import org.jfrog.access.common.ResourceType;
import org.jfrog.access.rest.permission.Permission;
import org.jfrog.access.rest.permission.Permissions;

/**
 * Permission search and maintenance.
 */
public interface PermissionsClient {

    /**
     * The permissions of one resource type that grant the action to the principal (to its user or
     * any of its groups).
     *
     * @param includeInternal also answer internal permissions (names starting with "INTERNAL_")
     */
    Permissions findPrincipalPermissionsByResourceTypeAndAction(AccessPrincipal principal,
            ResourceType resourceType, Action action, boolean includeInternal);

    Optional<Permission> findByResourceTypeAndDisplayName(ResourceType resourceType, String displayName);

    /**
     * @throws org.jfrog.access.client.AccessClientHttpException with status 409 if the name exists
     */
    void createPermission(Permission permission);

    void replacePermission(Permission permission);

    void deletePermissionById(String name);
}
