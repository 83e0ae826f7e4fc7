// Stand-in for the outside build-info library: the members this program calls.
package org.jfrog.build.api.dependency;

import java.util.List;

/**
 * The artifacts one pattern matched.
 */
public class PatternResult {
    private final List<PatternArtifact> patternArtifacts;

    public PatternResult(List<PatternArtifact> patternArtifacts) {
        this.patternArtifacts = patternArtifacts;
    }

    public List<PatternArtifact> getPatternArtifacts() {
        return patternArtifacts;
    }
}
