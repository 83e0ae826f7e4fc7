/*
 * Orders MavenVersionDates newest release date first. When dates are equal, or either is the
 * Instant.EPOCH instance marking an unknown date, it falls back to MavenVersionComparator with
 * swapped arguments, giving descending version order.
 */
package org.talleto.maven.curation;

import java.time.Instant;
import java.util.Comparator;

import org.talleto.maven.versioning.MavenVersionComparator;

public class MavenPackageVersionCurationComparator implements Comparator<MavenVersionDates> {

    @Override
    public int compare(MavenVersionDates o1, MavenVersionDates o2) {
        int res = o2.releaseDate().compareTo(o1.releaseDate());
        if (res == 0 || o1.releaseDate() == Instant.EPOCH || o2.releaseDate() == Instant.EPOCH) {
            res = new MavenVersionComparator().compare(o2.version(), o1.version());
        }
        return res;
    }

}
