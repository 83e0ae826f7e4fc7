// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.rest.group;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jfrog.access.rest.user.User;

/**
 * The members of a group.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GroupUsers {
    private List<User> users = List.of();
}
