// Stand-in for the outside build-info library: the members this program calls.
package org.jfrog.build.api.builder.dependency;

import java.util.Date;
import org.jfrog.build.api.dependency.PatternArtifact;

/**
 * Builds a {@link PatternArtifact}.
 */
public class PatternArtifactBuilder {
    private String artifactoryUrl;
    private String uri;
    private String sha1;
    private long size;
    private Date lastModifiedDate;

    public PatternArtifactBuilder artifactoryUrl(String artifactoryUrl) {
        this.artifactoryUrl = artifactoryUrl;
        return this;
    }

    public PatternArtifactBuilder uri(String uri) {
        this.uri = uri;
        return this;
    }

    public PatternArtifactBuilder sha1(String sha1) {
        this.sha1 = sha1;
        return this;
    }

    public PatternArtifactBuilder size(long size) {
        this.size = size;
        return this;
    }

    public PatternArtifactBuilder lastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
        return this;
    }

    public PatternArtifact build() {
        return new PatternArtifact(uri, size, lastModifiedDate, sha1, artifactoryUrl);
    }
}
