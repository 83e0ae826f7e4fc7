// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.permission;

import java.util.List;

import org.jfrog.access.common.ResourceType;
import org.jfrog.access.rest.permission.Permission;

/**
 * Bulk permission reads.
 */
public interface GrpcPermissionsClient {

    List<Permission> findPermissionsByResourceType(ResourceType resourceType);
}
