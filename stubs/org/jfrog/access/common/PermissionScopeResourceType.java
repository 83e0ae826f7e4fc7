// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.common;

import java.util.Arrays;

/**
 * The resource kinds a permission scope can name. The key is the first part of a scope string.
 */
public enum PermissionScopeResourceType {
    ARTIFACT("artifact"),
    REPOSITORY("repository"),
    BUILD("build"),
    RELEASE_BUNDLE("release-bundle"),
    INTERNAL("internal");

    private final String key;

    PermissionScopeResourceType(String key) {
        this.key = key;
    }

    String key() {
        return key;
    }

    static PermissionScopeResourceType fromKey(String key) {
        return Arrays.stream(values())
                .filter(type -> type.key.equalsIgnoreCase(key))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown scope resource type: " + key));
    }
}
