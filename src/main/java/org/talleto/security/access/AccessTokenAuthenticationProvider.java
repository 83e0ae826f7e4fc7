package org.talleto.security.access;

import java.util.List;
import java.util.Set;

import org.jfrog.access.util.TokenScopeUtils;

/**
 * Rules about the scopes of access tokens that the token logins share.
 */
public final class AccessTokenAuthenticationProvider {

    private static final String ALL_GROUPS = "*";

    private AccessTokenAuthenticationProvider() {
    }

    /**
     * @return the group names that the group scopes of the token name ("*" for all the user's
     * groups)
     */
    public static Set<String> collectGroupNamesFromScope(List<String> scope) {
        return TokenScopeUtils.scopeToGroups(scope);
    }

    /**
     * An identity token stands for the user itself: it has the "applied-permissions/user" scope, or
     * its only group scope is "*".
     */
    public static boolean isIdentityToken(List<String> scope) {
        if (AppliedPermissionsScopeToken.isIdentityToken(scope)) {
            return true;
        }
        Set<String> groupNames = collectGroupNamesFromScope(scope);
        return groupNames.size() == 1 && groupNames.contains(ALL_GROUPS);
    }
}
