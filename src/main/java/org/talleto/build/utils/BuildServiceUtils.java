package org.talleto.build.utils;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.talleto.build.model.ArtifactoryBuildArtifact;
import org.talleto.fs.FileInfo;

/**
 * Conversions of build service results.
 */
public final class BuildServiceUtils {

    private BuildServiceUtils() {
    }

    /**
     * The stored files of the build artifacts; artifacts matched to no file are left out.
     */
    public static List<FileInfo> toFileInfoList(Collection<ArtifactoryBuildArtifact> buildArtifacts) {
        return buildArtifacts.stream()
                .filter(Objects::nonNull)
                .map(ArtifactoryBuildArtifact::getFileInfo)
                .filter(Objects::nonNull)
                .toList();
    }
}
