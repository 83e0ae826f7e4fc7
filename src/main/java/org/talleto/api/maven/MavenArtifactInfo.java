/*
 * Lombok generates getters and a constructor taking the four values in field order: group,
 * artifact, version, type.
 */
package org.talleto.api.maven;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Maven coordinates of an artifact.
 */
@Getter
@AllArgsConstructor
public class MavenArtifactInfo {

    private final String groupId;
    private final String artifactId;
    private final String version;
    private final String type;
}
