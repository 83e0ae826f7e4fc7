// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.vcs.configuration;

/**
 * Kinds of version control a VCS remote repository reads from, each with its configuration value.
 */
public enum PhVcsType {
    GIT("git");

    private final String value;

    PhVcsType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The type whose value equals the given one ignoring case, or null when none does.
     */
    public static PhVcsType fromString(String value) {
        for (PhVcsType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
