// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.user;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jfrog.access.client.auth.UserPrincipal;
import org.jfrog.access.rest.user.User;
import org.jfrog.access.rest.user.UserWithGroups;
import org.jfrog.access.user.UsersUtil.BuiltInUserProperty;

/**
 * User look-ups and upkeep.
 */
public interface UsersClient {

    Optional<User> findUserByUsername(String username);

    /**
     * @param withGroups fill the user's group names in the answer
     */
    Optional<User> findUserByUsername(String username, boolean withGroups);

    /**
     * @return the user as a login answers it (groups and built-in properties), without token scopes
     */
    Optional<UserPrincipal> findUserPrincipal(String username);

    /**
     * @return every user as a login answers it (groups and built-in properties), without token scopes
     */
    List<UserPrincipal> findAllUserPrincipals();

    /**
     * Creates the user, or replaces the one of that name.
     *
     * @param password null for a user without a password (no password login)
     */
    void createUser(UserWithGroups user, String password, Set<BuiltInUserProperty> properties);

    /**
     * @param exactKeyMatch whether the key must match exactly (else without regard to case)
     * @return the users whose custom data has that key with that value
     */
    List<User> findUsersByCustomData(String key, String value, boolean exactKeyMatch);

    /**
     * Sets a custom data entry of a user; a null value removes it.
     *
     * @return false if there is no such user or, for a removal, no such entry
     */
    boolean updateCustomData(String username, String key, String value);
}
