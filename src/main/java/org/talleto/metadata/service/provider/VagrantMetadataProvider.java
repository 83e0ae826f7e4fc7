package org.talleto.metadata.service.provider;

import com.google.common.collect.ImmutableSet;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.Set;

import lombok.Data;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

/**
 * metadata provider for Vagrant.
 *
 */

@Component
public class VagrantMetadataProvider extends AbstractMetadataProvider {

    private static final RepoType type = RepoType.Vagrant;

    private static final String LEAD_FILE_EXTENSION = "box";

    /**
     * Super constructor.
     */
    VagrantMetadataProvider() {
        super(type);
        // getName, getVersion and the pkgid suffix for Vagrant all come from this template.
        setTypeSpecificMetadataTemplate(new VagrantTypeSpecificMetadataTemplate());
    }

    /**
     * Vagrant type specific metadata template implementation.
     *
     */
    @Data
    class VagrantTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {
        private static final String BOX = "box";
        private static final String NAME_SUFFIX = "_name";
        private static final String VERSION_SUFFIX = "_version";

        /**
         * "box_name" and "box_version" become the package name and version, so they are kept out
         * of user properties.
         */
        private Set<String> excludedUserProperties = ImmutableSet.of(BOX + NAME_SUFFIX, BOX + VERSION_SUFFIX);

        @Override
        public Optional<String> getNameKey() {
            return Optional.of(BOX + NAME_SUFFIX);
        }

        @Override
        public Optional<String> getVersionKey() {
            return Optional.of(BOX + VERSION_SUFFIX);
        }

        @Override
        public Set<String> getExcludedUserProperties() {
            return excludedUserProperties;
        }

        @Override
        public Set<String> getLeadFileExtensions() {
            // Only files with the "box" extension count as lead files.
            return ImmutableSet.of(LEAD_FILE_EXTENSION);
        }

        /**
         * Vagrant package name retrieval.
         * @param properties Properties of the artifact for which the name is to be retrieved
         * @return {@link String} representing vagrant name as the name
         */
        @Override
        public String getName(Properties properties, RepoPath repoPath) {
            // The package name is the raw box_name property value, with no namespace or path
            // prefix.
            return getNameKey().map(nameKey -> valueForKey(properties, nameKey)).orElse(null);
        }

        /**
         * To retrieve vagrant version as a package version from properties.
         * @param repoPath the repoPath of the artifact whose version is to be retrieved
         * @param properties Properties of the artifact for which the version is to be retrieved
         */
        @Nullable
        @Override
        public String getVersion(RepoPath repoPath, Properties properties) {
            return getVersionKey().map(versionKey -> valueForKey(properties, versionKey)).orElse(null);
        }

        /**
         * Suffix component of the package id for this artifact. This is required to differentiate the set
         * of artifacts belonging to a package.
         * @param repoPath the repo path of the artifact the pkgid of which is to be retrieved
         * @param properties The metadata (properties) or the artifact for which the package ID is to be computed
         */
        @Nullable
        @Override
        public String getPkgidSuffix(RepoPath repoPath, Properties properties) {
            // Same value as getName. Artifacts that share a box_name fall into one package,
            // whatever their box_version.
            return getNameKey().map(nameKey -> valueForKey(properties, nameKey)).orElse(null);
        }
    }
}
