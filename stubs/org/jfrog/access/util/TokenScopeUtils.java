// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.experimental.UtilityClass;

/**
 * Reads the group names that group scopes of a token name: "applied-permissions/groups:a,b" (a
 * name holding a comma is written in double quotes) and the older "member-of-groups:a,b".
 * "*" stands for all the user's groups.
 */
@UtilityClass
public class TokenScopeUtils {

    private static final String APPLIED_PERMISSIONS_GROUPS = "applied-permissions/groups:";
    private static final String MEMBER_OF_GROUPS = "member-of-groups:";

    /**
     * @return the group names of one scope token, empty if it is not a group scope
     */
    public static Set<String> scopeToGroups(String scopeToken) {
        Set<String> groups = new LinkedHashSet<>();
        if (scopeToken == null) {
            return groups;
        }
        String list;
        if (scopeToken.startsWith(APPLIED_PERMISSIONS_GROUPS)) {
            list = scopeToken.substring(APPLIED_PERMISSIONS_GROUPS.length());
        } else if (scopeToken.startsWith(MEMBER_OF_GROUPS)) {
            list = scopeToken.substring(MEMBER_OF_GROUPS.length());
        } else {
            return groups;
        }
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (char c : list.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                addGroup(groups, current);
            } else {
                current.append(c);
            }
        }
        addGroup(groups, current);
        return groups;
    }

    /**
     * @return the group names of all group scopes among the scope tokens
     */
    public static Set<String> scopeToGroups(Collection<String> scopeTokens) {
        Set<String> groups = new LinkedHashSet<>();
        if (scopeTokens != null) {
            scopeTokens.forEach(scopeToken -> groups.addAll(scopeToGroups(scopeToken)));
        }
        return groups;
    }

    private static void addGroup(Set<String> groups, StringBuilder current) {
        String group = current.toString().trim();
        if (!group.isEmpty()) {
            groups.add(group);
        }
        current.setLength(0);
    }
}
