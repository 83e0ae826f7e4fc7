package org.talleto.repo.vcs;

/**
 * The Git hosting service a VCS remote repository talks to; it decides the download URLs used.
 */
public enum VcsGitProvider {
    GITHUB("GitHub"),
    GITHUBENTERPRISE("GitHub Enterprise"),
    GITLAB("GitLab"),
    BITBUCKET("BitBucket"),
    OLDSTASH("Stash (before 3.x)"),
    STASH("Stash / private BitBucket"),
    ARTIFACTORY("Artifactory"),
    GOOGLESOURCE("Google Source"),
    CUSTOM("Custom");

    private final String prettyText;

    VcsGitProvider(String prettyText) {
        this.prettyText = prettyText;
    }

    public String getPrettyText() {
        return prettyText;
    }

    /**
     * @return the provider named (by constant or display text, without regard to case), null when
     * none is
     */
    public static VcsGitProvider fromString(String name) {
        for (VcsGitProvider provider : values()) {
            if (provider.name().equalsIgnoreCase(name) || provider.prettyText.equalsIgnoreCase(name)) {
                return provider;
            }
        }
        return null;
    }
}
