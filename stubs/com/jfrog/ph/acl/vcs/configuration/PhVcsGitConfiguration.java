// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.vcs.configuration;

/**
 * Where the sources of a VCS remote repository are downloaded from, and which git host serves them.
 */
public class PhVcsGitConfiguration {
    private String downloadUrl;
    private PhVcsGitProvider provider;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public PhVcsGitProvider getProvider() {
        return provider;
    }

    public void setProvider(PhVcsGitProvider provider) {
        this.provider = provider;
    }
}
