// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.user;

import java.util.Optional;

import org.jfrog.access.rest.user.User;

/**
 * User look-ups.
 */
public interface UsersClient {

    Optional<User> findUserByUsername(String username);

    /**
     * @param withGroups fill the user's group names in the answer
     */
    Optional<User> findUserByUsername(String username, boolean withGroups);
}
