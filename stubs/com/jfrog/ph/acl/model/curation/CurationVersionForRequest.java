// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.model.curation;

import java.time.Instant;

/**
 * One version of a package sent for a curation verdict, with where it is downloaded from and when
 * it was released (null when unknown).
 */
public record CurationVersionForRequest(String version, String downloadUrl, Instant releaseDate) {
}
