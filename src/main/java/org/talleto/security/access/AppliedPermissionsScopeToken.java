package org.talleto.security.access;

import com.google.common.collect.Sets;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.jfrog.access.token.JwtAccessToken;
import org.jfrog.access.util.TokenScopeUtils;

public class AppliedPermissionsScopeToken {
    // applied-permissions/groups:{group-name},{group-name},...
    static final String APPLIED_PERMISSIONS_GROUPS_PREFIX = "applied-permissions/groups:";

    private static final String GROUP_DELIMITER = ",";
    /**
     * The pattern is applied with matches(), so the whole token must fit. Backslash and control
     * characters are rejected in group names.
     */
    static final Pattern SCOPE_APPLIED_PERMISSIONS_GROUPS_PATTERN =
            Pattern.compile("applied-permissions/groups:(?U)[!#-\\[\\]-~ \"\\p{L}]+(,(?U)[!#-\\[\\]-~ \"\\p{L}]+)*");

    private static final String USER_SUFFIX = "/user";
    static final Pattern SCOPE_APPLIED_PERMISSIONS_USER_PATTERN = Pattern.compile("^applied-permissions" + USER_SUFFIX);

    public static final String APPLIED_PERMISSIONS_USER = "applied-permissions" + USER_SUFFIX;


    /**
     * A linked set drops duplicate names and keeps their order, so getScopeToken rebuilds them in
     * the order given.
     */
    private final Set<String> groupNames = Sets.newLinkedHashSet();

    /**
     * Create a new instance for group names
     *
     * @param groupNames nonnull set of groupNames
     */
    AppliedPermissionsScopeToken(@Nonnull Set<String> groupNames) {
        // A null set throws NullPointerException and an empty set throws IllegalArgumentException.
        // Every name must also match the JWT scope token pattern.
        assertValidGroupNames(groupNames);
        this.groupNames.addAll(groupNames);
    }

    /**
     * Determine whether the scopeToken is an applied-permissions/groups token.
     *
     * @param scopeToken maybe null scope token
     * @return true if token is to be accepted by this scope token instance
     */
    public static boolean accepts(String scopeToken) {
        return scopeToken != null &&
                SCOPE_APPLIED_PERMISSIONS_GROUPS_PATTERN.matcher(scopeToken).matches();
    }

    /**
     * Parse a scope token like this:
     * "applied-permissions/groups:group1,group2"
     *
     * @param scopeToken nonnull
     * @return AppliedPermissionsScopeToken instance
     * @throws IllegalArgumentException if token is not accepted.see {@link #accepts(String)}
     */
    @Nonnull
    public static AppliedPermissionsScopeToken parse(String scopeToken) {
        if (!accepts(scopeToken)) {
            throw new IllegalArgumentException("Not a valid applied-permissions/groups scope token:" + scopeToken);
        }
        Set<String> groupNameSet = TokenScopeUtils.scopeToGroups(scopeToken);
        return new AppliedPermissionsScopeToken(groupNameSet);
    }

    private void assertValidGroupNames(@Nonnull Set<String> groupNames) {
        if (Objects.requireNonNull(groupNames, "group names are required").isEmpty()) {
            throw new IllegalArgumentException("at least one group name is required");
        }

        groupNames.forEach(groupName -> {
            if (!JwtAccessToken.SCOPE_TOKEN_PATTERN.matcher(groupName).matches()) {
                throw new IllegalArgumentException("Group name is not a valid scope token: " + groupName);
            }
        });
    }

    /**
     * @return unmodifiable linked set of group names
     */
    @Nonnull
    public Set<String> getGroupNames() {
        return Collections.unmodifiableSet(groupNames);
    }

    @Nonnull
    public String getScopeToken() {
        // For example, names {"a", "b"} give "applied-permissions/groups:a,b".
        return APPLIED_PERMISSIONS_GROUPS_PREFIX + String.join(GROUP_DELIMITER, groupNames);
    }

    @Override
    public String toString() {
        return getScopeToken();
    }

    public static boolean isIdentityToken(List<String> scope) {
        // This is an exact string comparison, and a null list throws NullPointerException.
        return scope.stream().anyMatch(scopeItem -> APPLIED_PERMISSIONS_USER.equals(scopeItem));
    }
}
