/*
 * Holds one build that uses an artifact as plain string fields, filled either through the setters
 * or from a build run in the constructor.
 */
package org.talleto.build.model;

import com.jfrog.build.model.BuildRun;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Model object describing a build that uses an artifact.
 */

@Getter
@Setter
@NoArgsConstructor
public class UsedBy {
    private String name;
    private String number;
    private String ciUrl;
    private String releaseStatus;
    private String moduleID;
    private String scope;
    private String started;
    private String buildRepo;

    /**
     * With a null build every field, moduleID and scope included, stays null. Otherwise started
     * becomes the start date's epoch milliseconds as text, and a null start date throws.
     */
    public UsedBy(BuildRun dependencyBuild, String moduleID, String scope) {
        if (dependencyBuild != null) {
            name = dependencyBuild.getName();
            number = dependencyBuild.getNumber();
            ciUrl = dependencyBuild.getCiUrl();
            releaseStatus = dependencyBuild.getReleaseStatus();
            buildRepo = dependencyBuild.getBuildRepo();
            this.moduleID = moduleID;
            this.scope = scope;
            started = Long.toString(dependencyBuild.getStartedDate().getTime());
        }
    }
}
