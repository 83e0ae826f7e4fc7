// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.project;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An environment (e.g. "DEV", "PROD") a resource is assigned to.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EnvironmentEntity {
    private String name;
}
