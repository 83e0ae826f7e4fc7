package org.talleto.metadata.service.provider;

import java.util.Optional;
import java.util.Set;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

/**
 * Metadata provider for Docker (and, through subclasses, OCI and Helm OCI) repositories. A tag's lead file is
 * its manifest ({@code manifest.json}, or {@code list.manifest.json} for a multi-platform tag), found at
 * {@code <image>/<tag>/}; the image name and the tag come from the manifest's properties, or from the path.
 */
@Component
public class DockerMetadataProvider extends AbstractMetadataProvider {

    static final String MANIFEST_FILE_NAME = "manifest.json";
    static final String LIST_MANIFEST_FILE_NAME = "list.manifest.json";
    static final String REPO_NAME_KEY = "docker.repoName";
    static final String TAG_KEY = "docker.manifest";

    public DockerMetadataProvider() {
        this(RepoType.Docker);
    }

    protected DockerMetadataProvider(RepoType type) {
        super(type);
        setTypeSpecificMetadataTemplate(new DockerTypeSpecificMetadataTemplate());
    }

    @Override
    public boolean isLeadArtifact(RepoPath repoPath) {
        String name = repoPath.getName();
        return MANIFEST_FILE_NAME.equals(name) || LIST_MANIFEST_FILE_NAME.equals(name);
    }

    class DockerTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {

        @Override
        public Optional<String> getNameKey() {
            return Optional.of(REPO_NAME_KEY);
        }

        @Override
        public Optional<String> getVersionKey() {
            return Optional.of(TAG_KEY);
        }

        @Override
        public Set<String> getExcludedUserProperties() {
            return Set.of(REPO_NAME_KEY, TAG_KEY);
        }

        @Override
        public Set<String> getLeadFileExtensions() {
            return Set.of("json");
        }

        /**
         * The image name: the property, else the path above the tag folder (e.g. {@code library/alpine} of
         * {@code library/alpine/3.19/manifest.json}).
         */
        @Override
        public String getName(Properties properties, RepoPath repoPath) {
            String name = valueForKey(properties, REPO_NAME_KEY);
            if (name != null) {
                return name;
            }
            RepoPath tagFolder = repoPath.getParent();
            RepoPath imageFolder = tagFolder == null ? null : tagFolder.getParent();
            return imageFolder == null || imageFolder.getPath().isEmpty() ? null : imageFolder.getPath();
        }

        /**
         * The tag: the property, else the name of the tag folder.
         */
        @Override
        public String getVersion(RepoPath repoPath, Properties properties) {
            String tag = valueForKey(properties, TAG_KEY);
            if (tag != null) {
                return tag;
            }
            RepoPath tagFolder = repoPath.getParent();
            return tagFolder == null || tagFolder.getName().isEmpty() ? null : tagFolder.getName();
        }
    }
}
