// Stand-in for the outside build-info library: the members this program calls.
package com.jfrog.build.api.model.diff;

import java.util.EnumSet;
import java.util.Set;

/**
 * A dependency of a build diff, with its scopes, whether the build itself produces it, and the
 * kinds of difference found.
 */
public class BuildsDiffDependencyModel extends BuildsDiffBaseFileModel {
    private boolean internalDependency;
    private Set<String> scopes;
    private final Set<BuildsDiffValue> buildsDiffValues = EnumSet.noneOf(BuildsDiffValue.class);

    public boolean isInternalDependency() {
        return internalDependency;
    }

    public void setInternalDependency(boolean internalDependency) {
        this.internalDependency = internalDependency;
    }

    public Set<String> getScopes() {
        return scopes;
    }

    public void setScopes(Set<String> scopes) {
        this.scopes = scopes;
    }

    public Set<BuildsDiffValue> getBuildsDiffValues() {
        return buildsDiffValues;
    }

    /**
     * Adding a value twice keeps it once.
     */
    public void addBuildsDiffValue(BuildsDiffValue value) {
        buildsDiffValues.add(value);
    }
}
