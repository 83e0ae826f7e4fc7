// Stand-in for the outside build-info library: the members this program calls.
package com.jfrog.build.api.model.diff;

/**
 * An artifact of a build diff.
 */
public class BuildsDiffArtifactModel extends BuildsDiffBaseFileModel {
}
