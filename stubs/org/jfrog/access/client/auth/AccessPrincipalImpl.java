// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.auth;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jfrog.access.rest.user.User;

/**
 * A principal for permission checks: a user (whose own groups the server adds) and/or extra group
 * names. Either may be absent: with no user, only the given groups count.
 */
@Getter
@ToString
@EqualsAndHashCode
public final class AccessPrincipalImpl implements AccessPrincipal {

    private final User user;
    private final List<String> groups;

    private AccessPrincipalImpl(User user, List<String> groups) {
        this.user = user;
        this.groups = groups == null ? List.of() : List.copyOf(groups);
    }

    public static AccessPrincipal create(User user, List<String> groups) {
        return new AccessPrincipalImpl(user, groups);
    }

    @Override
    public String getName() {
        return user == null ? null : user.getUsername();
    }
}
