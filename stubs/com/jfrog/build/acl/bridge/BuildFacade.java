// Stand-in for the outside build-info library: the members this program calls.
package com.jfrog.build.acl.bridge;

/**
 * The build-info store's answers on build repositories and build read permissions.
 */
public interface BuildFacade {

    /**
     * The build-info repository to use for the given name: the default build-info repository
     * when the name is blank.
     */
    String normaliseBuildRepoName(String buildRepo);

    boolean isBuildInfoRepo(String repoKey);

    /**
     * True when the current user may read the basic information of every build.
     */
    boolean hasBasicReadPermissionForAllBuilds();
}
