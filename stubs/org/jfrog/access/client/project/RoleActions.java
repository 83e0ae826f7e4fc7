// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.project;

/**
 * Actions a project role may grant to its members.
 */
public enum RoleActions {
    MANAGE_RESOURCES,
    MANAGE_REMOTE_REPOSITORY_RESOURCE,
    TRIGGER_SECURITY
}
