package org.talleto.security.interceptor;

import java.util.Collection;

import org.talleto.common.interceptor.Interceptor;
import org.talleto.security.Acl;
import org.talleto.security.MutableAcl;
import org.talleto.security.PermissionTarget;
import org.talleto.security.SecurityInfo;

/**
 * An interceptor that is invoked when the security configuration changes.
 */
public interface SecurityConfigurationChangesInterceptor extends Interceptor {

    /**
     * Invoked when a user is added.
     *
     * @param user The new user
     */
    default void onUserAdd(String user) {
    }

    /**
     * Invoked when a user is deleted.
     *
     * @param user The deleted user
     */
    default void onUserDelete(String user) {
    }

    /**
     * Invoked when a list of user(s) is/are added to a group.
     *
     * @param groupName The group
     * @param usernames The user(s) added to the group
     */
    default void onAddUsersToGroup(String groupName, Collection<String> usernames) {
    }

    /**
     * Invoked when a list of user(s) is/are removed from a group.
     *
     * @param groupName The group
     * @param usernames The user(s) removed from the group
     */
    default void onRemoveUsersFromGroup(String groupName, Collection<String> usernames) {
    }

    /**
     * Invoked when a group is added.
     *
     * @param group The new group.
     * @param realm The realm of the group.
     */
    default void onGroupAdd(String group, String realm) {
    }

    /**
     * Invoked when a group is deleted.
     *
     * @param group The deleted group.
     */
    default void onGroupDelete(String group) {
    }

    /**
     * Invoked when a group configuration is updated.
     *
     * @param group The updated group.
     * @param realm The realm of the group.
     */
    default void onGroupUpdate(String group, String realm) {
    }

    /**
     * Invoked when new entity(s) permissions are added.
     *
     * @param added The ACL with the added permissions.
     */
    default void onPermissionsAdd(MutableAcl<? extends PermissionTarget> added) {
    }

    /**
     * Invoked when entity(s) permissions are updated.
     *
     * @param updated The updated ACL.
     */
    default void onPermissionsUpdate(MutableAcl<? extends PermissionTarget> updated) {
    }

    /**
     * Invoked when entity(s) permissions are deleted.
     *
     * @param deleted The deleted ACL.
     */
    default void onPermissionsDelete(Acl<? extends PermissionTarget> deleted) {
    }

    /**
     * Invoked before security configuration is imported.
     *
     * @param securityInfo The security info to import.
     */
    default void onBeforeSecurityImport(SecurityInfo securityInfo) {
    }

    /**
     * Invoked after security configuration is imported.
     *
     * @param securityInfo The imported security info.
     */
    default void onAfterSecurityImport(SecurityInfo securityInfo) {
    }
}
