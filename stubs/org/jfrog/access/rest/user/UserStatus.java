// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.rest.user;

/**
 * Whether a user may log in.
 */
public enum UserStatus {
    ENABLED("enabled"),
    DISABLED("disabled"),
    LOCKED("locked");

    private final String name;

    UserStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
