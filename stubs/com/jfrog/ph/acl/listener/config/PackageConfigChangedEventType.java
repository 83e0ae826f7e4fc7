// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.listener.config;

/**
 * Kinds of configuration change: the global base URL, and repository create, update and delete.
 * The repository kinds carry the names of the server's repository config actions.
 */
public enum PackageConfigChangedEventType {
    BASE_URL,
    REPO_CREATE,
    REPO_UPDATE,
    REPO_DELETE;

    /**
     * The constant with exactly this name, or null when there is none (or the name is null).
     */
    public static PackageConfigChangedEventType getEventType(String name) {
        if (name == null) {
            return null;
        }
        for (PackageConfigChangedEventType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
