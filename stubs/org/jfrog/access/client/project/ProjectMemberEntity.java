// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.project;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The role names a user or group has in a project (e.g. "Project Admin").
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProjectMemberEntity {
    private Set<String> roles = Set.of();
}
