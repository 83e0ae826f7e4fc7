// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.rest.permission;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A list of permissions as a search answers it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Permissions {
    private List<Permission> permissions = List.of();
}
