// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.rest.user;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * A user record with the names of the user's groups.
 */
@Setter
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class UserWithGroups extends User {
    private List<String> groups;

    public List<String> getGroups() {
        return groups == null ? List.of() : groups;
    }
}
