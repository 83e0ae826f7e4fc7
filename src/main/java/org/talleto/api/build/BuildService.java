package org.talleto.api.build;

import com.jfrog.build.model.BuildRun;

/**
 * Public access to stored build runs.
 */
public interface BuildService {

    /**
     * The run of the build with this name and number in the build-info repository; a blank start
     * time takes the latest run with that number. Null when there is none.
     */
    BuildRun getBuildRun(String buildName, String buildNumber, String buildStarted, String buildRepo);
}
