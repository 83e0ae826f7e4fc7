// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.project;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The settings of a project without its members and resources.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProjectSlimEntity {
    private String projectKey;
    private String displayName;
    private StorageQuotaEntity storageQuota;
}
