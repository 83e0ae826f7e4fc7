package org.talleto.storage.db.security.service.access;

import java.util.LinkedHashSet;
import java.util.Set;

import org.talleto.security.SimpleUser;
import org.talleto.security.UserGroupInfo;
import org.talleto.security.access.util.AccessAuthProviderUtils;
import org.jfrog.access.client.auth.UserPrincipal;
import org.jfrog.access.rest.user.UserWithGroups;

/**
 * Maps users of the access server to the program's users.
 */
public final class UserMapper {

    /**
     * The custom data key that marks a user as an administrator of groups ("true").
     */
    public static final String GROUP_ADMIN_CUSTOM_DATA_KEY = "group_admin";

    private UserMapper() {
    }

    /**
     * True when the user is marked as an administrator of groups.
     */
    public static boolean isGroupAdmin(UserPrincipal userPrincipal) {
        if (userPrincipal == null || userPrincipal.user() == null) {
            return false;
        }
        return Boolean.parseBoolean(userPrincipal.user().getCustomData().get(GROUP_ADMIN_CUSTOM_DATA_KEY));
    }

    /**
     * The user's groups, in the access server's order, with the user's realm.
     */
    public static Set<UserGroupInfo> groupsFromUser(UserWithGroups user) {
        Set<UserGroupInfo> groups = new LinkedHashSet<>();
        if (user == null) {
            return groups;
        }
        String realm = GroupMapper.fromAccessRealm(user.getRealm());
        user.getGroups().forEach(groupName -> groups.add(new UserGroupInfo(groupName, realm)));
        return groups;
    }

    /**
     * The program's user for the signed-in principal, with the password given at sign-in.
     */
    public static SimpleUser toArtifactoryUser(UserPrincipal userPrincipal, String password) {
        return AccessAuthProviderUtils.toArtifactoryUser(userPrincipal, password);
    }
}
