/*
 * Pairs a version string with its release date, which is Instant.EPOCH when unknown.
 */
package org.talleto.maven.curation;

import java.time.Instant;

public record MavenVersionDates(String version ,Instant releaseDate) {
}
