// Stand-in for the outside build-info library: the members this program calls.
package com.jfrog.build.api;

import org.jfrog.build.api.Build;

/**
 * A looked-up build together with the build-info repository it was found in. The build is null
 * when the lookup found nothing.
 */
public class BuildWrapper {
    private final Build build;
    private final String buildRepo;

    public BuildWrapper(Build build, String buildRepo) {
        this.build = build;
        this.buildRepo = buildRepo;
    }

    public boolean isBuildExist() {
        return build != null;
    }

    public Build getBuild() {
        return build;
    }

    public String getBuildRepo() {
        return buildRepo;
    }
}
