// Stand-in for the outside build-info library: the members this program calls.
package org.jfrog.build.api;

import java.util.Set;

/**
 * A file a build module uses, with the scopes it is used in.
 */
public class Dependency extends BaseBuildFileBean {
    private String id;
    private Set<String> scopes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Set<String> getScopes() {
        return scopes;
    }

    public void setScopes(Set<String> scopes) {
        this.scopes = scopes;
    }
}
