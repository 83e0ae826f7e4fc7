package org.talleto.util;

import lombok.experimental.UtilityClass;

import org.talleto.common.home.ArtifactoryHome;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.reader.CentralConfigReader;

/**
 * Utility class for repo config bootstrap operations.
 */
@UtilityClass
public class RepoConfigBootstrapUtils {

    /**
     * Verify no conflicting repo config bootstrap setup - the 2 files are not supposed to be used together.
     */
    public static void verifyConflictingRepoBootstrap() {
        ArtifactoryHome artifactoryHome = ArtifactoryHome.get();
        boolean repoConfigImportFileExists = artifactoryHome.getArtifactoryRepoConfigImportFile().exists();
        boolean centralConfigImportFileExists = artifactoryHome.getArtifactoryConfigImportFile().exists();
        boolean centralConfigBootstrapFileExists = artifactoryHome.getArtifactoryConfigBootstrapFile().exists();
        // A conflict needs the repo config import file plus at least one central config file
        // (import or bootstrap). Any other combination returns here.
        if (!repoConfigImportFileExists || !(centralConfigBootstrapFileExists || centralConfigImportFileExists)) {
            // none or only one of the config files exist, so no conflict
            return;
        }

        // When both central config files exist, the import file is read, and the same choice names
        // the file in the error below.
        String centralDescriptorConfigXml = centralConfigImportFileExists
                ? artifactoryHome.getImportConfigXml()
                : artifactoryHome.getBootstrapConfigXml();
        // we only care about the repos declared in the central config descriptor
        MutableCentralConfigDescriptor centralConfigDescriptor = (MutableCentralConfigDescriptor) new CentralConfigReader()
                .readAndConvert(centralDescriptorConfigXml, false, false, false)
                .getLeft();
        // Both files may coexist as long as the central config declares no repositories.
        if (centralConfigDescriptor.getRepoCount() > 0) {
            // have repositories in central config - cannot support both
            throw new IllegalStateException(String.format(
                    "Cannot have both '%s' and '%s' which contains repositories in 'etc/artifactory' dir",
                    "artifactory.repository.config.import.json", centralConfigImportFileExists
                            ? "artifactory.config.import.xml"
                            : "artifactory.config.bootstrap.xml"));
        }
    }
}
