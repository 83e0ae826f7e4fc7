// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.project;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Singular;

/**
 * A resource (e.g. a repository) of a project: its name, the environments it is assigned to and
 * the other projects it is shared with.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ProjectResourceEntity {
    private String resourceName;
    @Singular
    private Set<String> environments;
    @Singular("sharedWithProject")
    private Set<String> sharedWithProjects;
}
