package org.talleto.metadata.service.provider;

import jakarta.annotation.Nullable;

import java.util.Set;

import lombok.Data;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.util.RepoPathUtils;
import org.springframework.stereotype.Component;

@Component
public class JemMetadataProvider extends AbstractMetadataProvider {
    private static final RepoType type = RepoType.Jem;
    private static final String LEAD_FILE_EXTENSION = "json";
    private static final String LEAD_FILE_NAME = "version.json";

    JemMetadataProvider() {
        super(type);
        setTypeSpecificMetadataTemplate(new JemTypeSpecificMetadataTemplate());
    }

    @Override
    public boolean isLeadArtifact(RepoPath repoPath) {
        // Both the file name and the depth must match. A version.json at any other depth is not a
        // lead, so a stray version.json elsewhere is ignored.
        return repoPath.getName().equals(LEAD_FILE_NAME) && RepoPathUtils.getPathDepth(repoPath) == 4;
    }

    @Data
    class JemTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {

        @Override
        public Set<String> getExcludedUserProperties() {
            // no user properties are used for these uris, as the metadata is extract from the path
            return Set.of();
        }

        @Override
        public Set<String> getLeadFileExtensions() {
            return Set.of(LEAD_FILE_EXTENSION);
        }

        /**
         * extract the name from the path
         * /jem/:namespace/:name/:version/version.json
         *
         * @param properties ignored
         * @param repoPath   the repoPath of the artifact
         * @return name from the lead artifact path, null if not lead artifact
         */
        @Override
        public String getName(Properties properties, RepoPath repoPath) {
            // Non-lead files get no name, so only version.json yields one.
            if (!isLeadArtifact(repoPath)) {
                return null;
            }
            // Two levels above version.json is the :name folder. For example,
            // ns/foo/1.0.0/version.json gives "foo".
            RepoPath namePath = RepoPathUtils.getAncestor(repoPath, 2);
            if (namePath != null) {
                return namePath.getName();
            }
            return null;
        }

        /**
         * extract the version from the path
         * /jem/:namespace/:name/:version/version.json
         *
         * @param properties ignored
         * @param repoPath   the repoPath of the artifact
         * @return version from the lead artifact path, null if not lead artifact
         */
        @Override
        @Nullable
        public String getVersion(RepoPath repoPath, Properties properties) {
            if (!isLeadArtifact(repoPath)) {
                return null;
            }
            RepoPath parent = repoPath.getParent();
            if (parent != null) {
                return parent.getName();
            }
            return null;
        }
    }

}
