// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.vcs.configuration;

/**
 * Git hosts a VCS remote repository can point at.
 */
public enum PhVcsGitProvider {
    GITHUB,
    GITHUBENTERPRISE,
    BITBUCKET,
    OLDSTASH,
    STASH,
    ARTIFACTORY,
    GITLAB,
    GOOGLESOURCE,
    CUSTOM
}
