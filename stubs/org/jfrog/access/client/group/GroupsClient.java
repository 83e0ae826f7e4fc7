// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.group;

import org.jfrog.access.rest.group.GroupUsers;

/**
 * Group look-ups.
 */
public interface GroupsClient {

    GroupUsers findGroupUsers(String groupName);
}
