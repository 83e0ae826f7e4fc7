// Stand-in for the outside build-info library: the members this program calls.
package com.jfrog.build.api;

import com.jfrog.build.model.BuildRun;
import java.util.Comparator;

/**
 * Orderings of build runs.
 */
public final class BuildRunComparators {

    private BuildRunComparators() {
    }

    /**
     * Oldest start first; runs without a start date come first.
     */
    public static Comparator<BuildRun> getBuildStartDateComparator() {
        return Comparator.comparing(BuildRun::getStartedDate, Comparator.nullsFirst(Comparator.naturalOrder()));
    }
}
