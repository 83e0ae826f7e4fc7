package org.talleto.descriptor.repo.vcs;

/**
 * The version control system behind a VCS remote repository.
 */
public enum VcsType {
    GIT("git");

    private final String val;

    VcsType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
