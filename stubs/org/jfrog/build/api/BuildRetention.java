// Stand-in for the outside build-info library: the members this program calls.
package org.jfrog.build.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Which runs of a build to keep: the newest count runs (a negative count keeps all), runs started on or after the minimum date (none when null), and the pinned build numbers. Discarded runs may take their artifacts with them.
 */
public class BuildRetention {
    private int count = -1;
    private Date minimumBuildDate;
    private boolean deleteBuildArtifacts;
    private List<String> buildNumbersNotToBeDiscarded = new ArrayList<>();

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Date getMinimumBuildDate() {
        return minimumBuildDate;
    }

    public void setMinimumBuildDate(Date minimumBuildDate) {
        this.minimumBuildDate = minimumBuildDate;
    }

    public boolean isDeleteBuildArtifacts() {
        return deleteBuildArtifacts;
    }

    public void setDeleteBuildArtifacts(boolean deleteBuildArtifacts) {
        this.deleteBuildArtifacts = deleteBuildArtifacts;
    }

    public List<String> getBuildNumbersNotToBeDiscarded() {
        return buildNumbersNotToBeDiscarded;
    }

    public void setBuildNumbersNotToBeDiscarded(List<String> buildNumbersNotToBeDiscarded) {
        this.buildNumbersNotToBeDiscarded = buildNumbersNotToBeDiscarded;
    }
}
