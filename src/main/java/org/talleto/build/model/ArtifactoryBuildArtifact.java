package org.talleto.build.model;

import org.talleto.fs.FileInfo;
import org.jfrog.build.api.Artifact;

/**
 * An artifact of a build together with the stored file it was matched to.
 */
public class ArtifactoryBuildArtifact {
    private final FileInfo fileInfo;
    private final Artifact artifact;

    public ArtifactoryBuildArtifact(FileInfo fileInfo, Artifact artifact) {
        this.fileInfo = fileInfo;
        this.artifact = artifact;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public Artifact getArtifact() {
        return artifact;
    }
}
