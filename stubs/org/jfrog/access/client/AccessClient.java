// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client;

import java.util.Optional;

import org.jfrog.access.client.auth.AuthClient;
import org.jfrog.access.client.group.GroupsClient;
import org.jfrog.access.client.permission.GrpcPermissionsClient;
import org.jfrog.access.client.permission.PermissionsClient;
import org.jfrog.access.client.project.GrpcProjectClient;
import org.jfrog.access.client.token.TokenClient;
import org.jfrog.access.client.user.UsersClient;

/**
 * Client of the sign-in server (users, groups, permissions, projects, tokens). The "cached"
 * clients answer from a local cache that the server's change events refresh.
 */
public interface AccessClient {

    GrpcProjectClient cachedGrpcProject();

    TokenClient token();

    PermissionsClient permissions();

    GrpcPermissionsClient grpcPermissions();

    AuthClient cachedAuth();

    UsersClient cachedUsers();

    GroupsClient groups();

    /**
     * @return the tenant this client works for, empty on a single-tenant server
     */
    Optional<String> getTenantID();
}
