// Stand-in for the outside build-info library: the members this program calls.
package org.jfrog.build.api.dependency;

import java.util.ArrayList;
import java.util.List;

/**
 * The artifacts of a build run matched by the requested patterns, one result per pattern in
 * request order.
 */
public class BuildPatternArtifacts {
    private final String buildName;
    private final String buildNumber;
    private final String started;
    private final String url;
    private final List<PatternResult> patternResults = new ArrayList<>();

    public BuildPatternArtifacts(String buildName, String buildNumber, String started, String url) {
        this.buildName = buildName;
        this.buildNumber = buildNumber;
        this.started = started;
        this.url = url;
    }

    public void addPatternResult(PatternResult patternResult) {
        patternResults.add(patternResult);
    }

    public String getBuildName() {
        return buildName;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public String getStarted() {
        return started;
    }

    public String getUrl() {
        return url;
    }

    public List<PatternResult> getPatternResults() {
        return patternResults;
    }
}
