// Stand-in for the outside build-info library: the members this program calls.
package org.jfrog.build.api.dependency;

/**
 * A pattern of artifact paths, "repo/path" with wildcards.
 */
public class Pattern {
    private String pattern;

    public Pattern() {
    }

    public Pattern(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
}
