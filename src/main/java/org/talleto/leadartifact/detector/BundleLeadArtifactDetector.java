/*
 * Marks evidence files in release-bundle repositories as lead artifacts. A path qualifies only if
 * its repository key is a release-bundles v2 base key and the path matches one of two patterns.
 * The first is a creation evidence file exactly two segments deep. The second is an .evd file
 * under an extensions folder below those two segments, at any depth.
 */
package org.talleto.leadartifact.detector;

import java.util.Set;
import java.util.regex.Pattern;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoPath;
import org.talleto.util.bundles.BundleConfigurationUtil;
import org.springframework.stereotype.Component;

@Component
public class BundleLeadArtifactDetector implements LeadArtifactDetector {

    private static final Set<String> LEAD_EXTENSIONS = Set.of("evd");

    private static final String FILE_NAME_REGEX = "[^/]+";
    private static final Pattern BUNDLE_CREATION_EVIDENCE_PATH_PATTERN =
            Pattern.compile("%s/%s/release-bundle.json.evd".formatted(FILE_NAME_REGEX, FILE_NAME_REGEX));
    private static final Pattern BUNDLE_EXTENSION_EVIDENCE_PATH_PATTERN =
            Pattern.compile("%s/%s/extensions/([^/]+/)*+%s\\.evd$".formatted(FILE_NAME_REGEX, FILE_NAME_REGEX, FILE_NAME_REGEX));

    @Override
    public boolean isLeadArtifact(RepoPath repoPath) {
        if (!BundleConfigurationUtil.isReleaseBundlesV2BaseRepoKey(repoPath.getRepoKey())) {
            return false;
        }

        String path = repoPath.getPath();
        return isCreationEvidence(path) || isExtensionEvidence(path);
    }

    @Override
    public Set<String> getLeadArtifactExtensions() {
        return LEAD_EXTENSIONS;
    }

    @Override
    public RepoType getRepoType() {
        return RepoType.ReleaseBundles;
    }

    private static boolean isCreationEvidence(String path) {
        return BUNDLE_CREATION_EVIDENCE_PATH_PATTERN.matcher(path).matches();
    }

    private boolean isExtensionEvidence(String path) {
        return BUNDLE_EXTENSION_EVIDENCE_PATH_PATTERN.matcher(path).matches();

    }
}
