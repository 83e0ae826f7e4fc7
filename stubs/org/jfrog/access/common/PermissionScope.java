// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.common;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jfrog.access.common.v2.Action;

/**
 * A permission scope: a resource type, a target (repository key, build repository, internal
 * target...), an optional path inside the target, an action and, for project resources, the
 * project key. Attributes (e.g. {"repoType": ["local"]}) add context to a permission check and are
 * not part of the scope string.
 * <p>
 * The string form is "type:target[/path]:action[:project]" with one letter per action, e.g.
 * "internal:logshipping:w" or "artifact:libs-local/a/b.jar:r".
 */
public final class PermissionScope {

    private final PermissionScopeResourceType resourceType;
    private final String target;
    private final String path;
    private final Action action;
    private final String projectKey;
    private final Map<String, List<String>> attributes;

    private PermissionScope(PermissionScopeResourceType resourceType, String target, String path, Action action,
            String projectKey, Map<String, List<String>> attributes) {
        this.resourceType = Objects.requireNonNull(resourceType, "resource type is required");
        this.target = Objects.requireNonNull(target, "target is required");
        this.path = path;
        this.action = Objects.requireNonNull(action, "action is required");
        this.projectKey = projectKey;
        this.attributes = attributes == null ? Collections.emptyMap() : Map.copyOf(attributes);
    }

    public PermissionScopeResourceType getResourceType() {
        return resourceType;
    }

    public String getTarget() {
        return target;
    }

    /**
     * @return the path inside the target, null for the whole target
     */
    public String getPath() {
        return path;
    }

    public Action getAction() {
        return action;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public Map<String, List<String>> getAttributes() {
        return attributes;
    }

    public static PermissionScope create(PermissionScopeResourceType resourceType, String target, Action action) {
        return new PermissionScope(resourceType, target, null, action, null, null);
    }

    public static PermissionScope create(PermissionScopeResourceType resourceType, String target, String path,
            Action action) {
        return new PermissionScope(resourceType, target, path, action, null, null);
    }

    public static PermissionScope create(PermissionScopeResourceType resourceType, String target, String path,
            Action action, String projectKey) {
        return new PermissionScope(resourceType, target, path, action, projectKey, null);
    }

    public static PermissionScope create(PermissionScopeResourceType resourceType, String target, String path,
            Action action, String projectKey, Map<String, List<String>> attributes) {
        return new PermissionScope(resourceType, target, path, action, projectKey, attributes);
    }

    /**
     * Parses the string form written by {@link #toString()}.
     *
     * @throws IllegalArgumentException if the string is not a scope of a known resource type
     */
    public static PermissionScope parse(String scope) {
        if (scope == null) {
            throw new IllegalArgumentException("Scope is required");
        }
        String[] parts = scope.split(":", -1);
        if (parts.length < 3 || parts.length > 4 || parts[1].isEmpty()) {
            throw new IllegalArgumentException("Not a permission scope: " + scope);
        }
        PermissionScopeResourceType type = PermissionScopeResourceType.fromKey(parts[0]);
        String targetAndPath = parts[1];
        int slash = targetAndPath.indexOf('/');
        String target = slash < 0 ? targetAndPath : targetAndPath.substring(0, slash);
        String path = slash < 0 ? null : targetAndPath.substring(slash + 1);
        Action action = Action.valueOf(actionName(parts[2]));
        String project = parts.length == 4 && !parts[3].isEmpty() ? parts[3] : null;
        return new PermissionScope(type, target, path, action, project, null);
    }

    private static String actionName(String letter) {
        for (Action action : Action.values()) {
            if (toLetter(action).equalsIgnoreCase(letter)) {
                return action.name();
            }
        }
        throw new IllegalArgumentException("Unknown scope action: " + letter);
    }

    private static String toLetter(Action action) {
        return switch (action) {
            case READ -> "r";
            case WRITE -> "w";
            case ANNOTATE -> "a";
            case DELETE -> "d";
            case MANAGE -> "m";
            case SCAN -> "s";
            case EXECUTE -> "x";
        };
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(resourceType.key()).append(':').append(target);
        if (path != null && !path.isEmpty()) {
            sb.append('/').append(path);
        }
        sb.append(':').append(toLetter(action));
        if (projectKey != null) {
            sb.append(':').append(projectKey);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PermissionScope other)) {
            return false;
        }
        return resourceType == other.resourceType && target.equals(other.target)
                && Objects.equals(path, other.path) && action == other.action
                && Objects.equals(projectKey, other.projectKey) && attributes.equals(other.attributes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceType, target, path, action, projectKey, attributes);
    }
}
