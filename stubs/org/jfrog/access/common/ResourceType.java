// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.common;

/**
 * Resource kinds that permissions and projects hold.
 */
public enum ResourceType {
    REPO("repo"),
    BUILD("build"),
    RELEASE_BUNDLE("releaseBundle");

    private final String key;

    ResourceType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
