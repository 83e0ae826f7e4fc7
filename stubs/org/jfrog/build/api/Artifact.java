// Stand-in for the outside build-info library: the members this program calls.
package org.jfrog.build.api;

/**
 * A file a build module produces.
 */
public class Artifact extends BaseBuildFileBean {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
