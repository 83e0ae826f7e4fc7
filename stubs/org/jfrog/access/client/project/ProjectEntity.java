// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.project;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A project with its settings, its members (users and groups with their roles) and its resources
 * by resource kind ("repo"...). A storage quota of -1 means none.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ProjectEntity {
    private String projectKey;
    private String name;
    private boolean projectAdminCanManageResources;
    @Builder.Default
    private long storageQuotaBytes = -1L;
    private boolean softLimit;
    private boolean storageQuotaEmailNotification;
    @Builder.Default
    private Map<String, ProjectMemberEntity> users = Map.of();
    @Builder.Default
    private Map<String, ProjectMemberEntity> groups = Map.of();
    @Builder.Default
    private Map<String, ProjectResourcesEntity> resources = Map.of();
}
