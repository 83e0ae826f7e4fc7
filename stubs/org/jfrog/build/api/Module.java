// Stand-in for the outside build-info library: the members this program calls.
package org.jfrog.build.api;

import java.util.List;

/**
 * A module of a build, with the artifacts it produces and the dependencies it uses.
 */
public class Module {
    private String id;
    private List<Artifact> artifacts;
    private List<Dependency> dependencies;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Artifact> getArtifacts() {
        return artifacts;
    }

    public void setArtifacts(List<Artifact> artifacts) {
        this.artifacts = artifacts;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<Dependency> dependencies) {
        this.dependencies = dependencies;
    }
}
