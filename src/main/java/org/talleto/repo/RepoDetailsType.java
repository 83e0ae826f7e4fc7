package org.talleto.repo;

import java.util.Locale;

/**
 * The kind of a repository. {@code configName} is the value of the "type" field in the stored
 * repository config JSON; {@code typeName} is the display name.
 */
public enum RepoDetailsType {
    LOCAL("local", "Local"),
    REMOTE("remote", "Remote"),
    VIRTUAL("virtual", "Virtual"),
    FEDERATED("federated", "Federated"),
    RELEASE_BUNDLE("releaseBundle", "Release Bundle");

    private final String configName;
    private final String typeName;

    RepoDetailsType(String configName, String typeName) {
        this.configName = configName;
        this.typeName = typeName;
    }

    public String getConfigName() {
        return configName;
    }

    public String typeName() {
        return typeName;
    }

    public String typeNameLowercase() {
        return typeName.toLowerCase(Locale.ROOT);
    }
}
