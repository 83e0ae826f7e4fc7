// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.rest.permission;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jfrog.access.common.Action;
import org.jfrog.access.common.ResourceType;

/**
 * A permission of the sign-in server: its unique name (identifier), the name shown to users, the
 * kind of resource it covers, the covered targets (repository keys, build repositories...) with
 * their include and exclude path patterns, and the actions each user and group is granted.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class Permission {
    private String name;
    private String displayName;
    private ResourceType resourceType;
    private Map<String, Target> targets;
    private Map<String, Set<Action>> users;
    private Map<String, Set<Action>> groups;
    private String createdBy;
    private String serviceId;

    /**
     * Path patterns of one covered target.
     */
    @Data
    @Builder(toBuilder = true)
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Target {
        private List<String> includePatterns;
        private List<String> excludePatterns;
    }
}
