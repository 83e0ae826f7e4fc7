// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.project;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The resources of one kind of a project, by resource name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProjectResourcesEntity {
    private Map<String, ProjectResourceEntity> resources = Map.of();
}
