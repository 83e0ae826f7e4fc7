package org.talleto.build;

import org.jfrog.build.api.Build;

/**
 * Holds the stored build information of a run. The build is package-visible so that
 * {@link DetailedBuildRunAdapter} can hand it out.
 */
public class DetailedBuildRunImpl implements DetailedBuildRun {
    final Build build;

    public DetailedBuildRunImpl(Build build) {
        this.build = build;
    }
}
