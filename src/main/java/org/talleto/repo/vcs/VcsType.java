package org.talleto.repo.vcs;

/**
 * The version control system behind a VCS remote repository.
 */
public enum VcsType {
    GIT("git");

    private final String value;

    VcsType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return the type named (by constant or value, without regard to case), null when none is
     */
    public static VcsType fromString(String name) {
        for (VcsType type : values()) {
            if (type.name().equalsIgnoreCase(name) || type.value.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
