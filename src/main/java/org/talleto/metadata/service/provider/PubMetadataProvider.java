/*
 * Supplies package metadata rules for Pub repositories. Files ending in "tar.gz" are listed as
 * lead files. Name, version and description come from properties keyed by the repo type string
 * plus ".name", ".version" and ".description". Those three keys are excluded from user properties.
 * The pkgid suffix and getName use the same name property, so they agree for every package.
 */
package org.talleto.metadata.service.provider;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

/**
 * metadata provider implementation for Pub repository type
 */

@Component
public class PubMetadataProvider extends AbstractMetadataProvider {
    private static final RepoType type = RepoType.Pub;
    /**
     * Given without a leading dot; a single compound extension.
     */
    private static final Set<String> LEAD_FILE_EXTENSIONS = Set.of("tar.gz");

    PubMetadataProvider() {
        super(type);

        setTypeSpecificMetadataTemplate(new PubTypeSpecificMetadataTemplate());
    }

    @Data
    @FieldDefaults(level = AccessLevel.PRIVATE)
    class PubTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {
        /**
         * Mirrors the three key getters below, including getDescriptionKey.
         */
        Set<String> excludedUserProperties = Set.of(
                type.getType() + ".name",
                type.getType() + ".version",
                type.getType() + ".description"
        );

        @Nullable
        @Override
        public String getPkgidSuffix(RepoPath repoPath, Properties properties) {
            // Returns null when valueForKey yields null for the name key.
            return getNameKey()
                    .map(nameKey -> valueForKey(properties, nameKey))
                    .orElse(null);
        }

        @Nullable
        @Override
        public String getVersion(RepoPath repoPath, Properties properties) {
            // Returns null when valueForKey yields null for the version key.
            return getVersionKey()
                    .map(versionKey -> valueForKey(properties, versionKey))
                    .orElse(null);
        }

        @Override
        public Optional<String> getNameKey() {
            return Optional.of(type.getType() + ".name");
        }

        @Override
        public Optional<String> getVersionKey() {
            return Optional.of(type.getType() + ".version");
        }

        @Override
        public Optional<String> getDescriptionKey() {
            // Unlike the Nix and Opkg templates, Pub also exposes a description key.
            return Optional.of(type.getType() + ".description");
        }

        @Override
        public Set<String> getExcludedUserProperties() {
            return excludedUserProperties;
        }

        @Override
        public Set<String> getLeadFileExtensions() {
            return LEAD_FILE_EXTENSIONS;
        }

        @Override
        public String getName(Properties properties, RepoPath repoPath) {
            // Same lookup as getPkgidSuffix.
            return getNameKey()
                    .map(nameKey -> valueForKey(properties, nameKey))
                    .orElse(null);
        }
    }
}
