package org.talleto.build;

import org.jfrog.build.api.Build;

/**
 * Facilitate access to fields that only the impl should have
 */
public class DetailedBuildRunAdapter {
    private final Build build;

    public DetailedBuildRunAdapter(DetailedBuildRun detailedBuildRun) {
        // The cast throws ClassCastException for any DetailedBuildRun other than
        // DetailedBuildRunImpl.
        this.build = ((DetailedBuildRunImpl) detailedBuildRun).build;
    }

    public Build getBuild() {
        return build;
    }
}
