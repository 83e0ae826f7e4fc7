// Stand-in for the outside build-info library: the members this program calls.
package com.jfrog.build.model;

import java.util.Date;

/**
 * One stored run of a build: name, number, start time (as given and as a date), CI URL, release
 * status and the build-info repository holding it.
 */
public class BuildRun {
    private final String name;
    private final String number;
    private final String started;
    private final Date startedDate;
    private final String ciUrl;
    private final String releaseStatus;
    private final String buildRepo;

    public BuildRun(String name, String number, String started, Date startedDate, String ciUrl, String releaseStatus,
                    String buildRepo) {
        this.name = name;
        this.number = number;
        this.started = started;
        this.startedDate = startedDate;
        this.ciUrl = ciUrl;
        this.releaseStatus = releaseStatus;
        this.buildRepo = buildRepo;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getStarted() {
        return started;
    }

    public Date getStartedDate() {
        return startedDate;
    }

    public String getCiUrl() {
        return ciUrl;
    }

    public String getReleaseStatus() {
        return releaseStatus;
    }

    public String getBuildRepo() {
        return buildRepo;
    }
}
