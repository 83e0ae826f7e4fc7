// Stand-in for the outside build-info library: the members this program calls.
package org.jfrog.build.api.dependency;

import java.util.Date;

/**
 * An artifact matched by a pattern: its URI ("repo/path"), size, last modification, SHA-1 and the server URL.
 */
public class PatternArtifact {
    private String uri;
    private long size;
    private Date lastModifiedDate;
    private String sha1;
    private String artifactoryUrl;

    public PatternArtifact() {
    }

    public PatternArtifact(String uri, long size, Date lastModifiedDate, String sha1, String artifactoryUrl) {
        this.uri = uri;
        this.size = size;
        this.lastModifiedDate = lastModifiedDate;
        this.sha1 = sha1;
        this.artifactoryUrl = artifactoryUrl;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getArtifactoryUrl() {
        return artifactoryUrl;
    }

    public void setArtifactoryUrl(String artifactoryUrl) {
        this.artifactoryUrl = artifactoryUrl;
    }
}
