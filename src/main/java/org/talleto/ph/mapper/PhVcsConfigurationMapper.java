/*
 * Builds a PhVcsGitConfiguration from a VcsGitConfiguration, copying the download URL and
 * translating the provider through one case per matching constant name.
 */
package org.talleto.ph.mapper;

import com.jfrog.ph.acl.vcs.configuration.PhVcsGitConfiguration;
import com.jfrog.ph.acl.vcs.configuration.PhVcsGitProvider;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.repo.VcsGitConfiguration;

@NoArgsConstructor(access= AccessLevel.PRIVATE)
public final class PhVcsConfigurationMapper {
    public static PhVcsGitConfiguration from(VcsGitConfiguration vcsGitConfiguration){
        // A fresh object is built on each call, so changing it does not affect the source
        // configuration.
        PhVcsGitConfiguration phVcsGitConfig = new PhVcsGitConfiguration();
        phVcsGitConfig.setDownloadUrl(vcsGitConfiguration.getDownloadUrl());
        // A switch on a null provider throws NullPointerException. A provider constant with no
        // case here leaves the target provider at whatever the new object starts with.
        switch (vcsGitConfiguration.getProvider()){
            case STASH:
                phVcsGitConfig.setProvider(PhVcsGitProvider.STASH);
                break;
            case ARTIFACTORY:
                phVcsGitConfig.setProvider(PhVcsGitProvider.ARTIFACTORY);
                break;
            case CUSTOM:
                phVcsGitConfig.setProvider(PhVcsGitProvider.CUSTOM);
                break;
            case GITHUB:
                phVcsGitConfig.setProvider(PhVcsGitProvider.GITHUB);
                break;
            case BITBUCKET:
                phVcsGitConfig.setProvider(PhVcsGitProvider.BITBUCKET);
                break;
            case OLDSTASH:
                phVcsGitConfig.setProvider(PhVcsGitProvider.OLDSTASH);
                break;
            case GITLAB:
                phVcsGitConfig.setProvider(PhVcsGitProvider.GITLAB);
                break;
            case GITHUBENTERPRISE:
                phVcsGitConfig.setProvider(PhVcsGitProvider.GITHUBENTERPRISE);
                break;
            case GOOGLESOURCE:
                phVcsGitConfig.setProvider(PhVcsGitProvider.GOOGLESOURCE);
                break;
        }
        return phVcsGitConfig;
    }
}
