/*
 * Supplies package metadata rules for Nix repositories. It marks "narinfo" files as lead files. It
 * reads name and version from properties keyed by the repo type string plus ".name" and
 * ".version". Those two keys are kept out of user properties.
 */
package org.talleto.metadata.service.provider;

import java.util.Optional;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Metadata provider implementation for Nix repository type.
 */
@Component
public class NixMetadataProvider extends AbstractMetadataProvider {
    private static final RepoType type = RepoType.Nix;
    /**
     * Given without a leading dot.
     */
    private static final String LEAD_FILE_EXTENSION = "narinfo";

    NixMetadataProvider() {
        super(type);
        setTypeSpecificMetadataTemplate(new NixTypeSpecificMetadataTemplate());
    }

    @Data
    @FieldDefaults(level = AccessLevel.PRIVATE)
    class NixTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {
        Set<String> excludedUserProperties = Set.of(
                type.getType() + ".name",
                type.getType() + ".version"
        );

        @Override
        public Optional<String> getNameKey() {
            return Optional.of(type.getType() + ".name");
        }

        @Override
        public Optional<String> getVersionKey() {
            return Optional.of(type.getType() + ".version");
        }

        @Override
        public String getName(Properties properties, RepoPath repoPath) {
            // Returns null when valueForKey yields null for the name key.
            return getNameKey()
                    .map(nameKey -> valueForKey(properties, nameKey))
                    .orElse(null);
        }

        @Override
        public @Nullable String getVersion(RepoPath repoPath, Properties properties) {
            // Returns null when valueForKey yields null for the version key.
            return getVersionKey()
                    .map(versionKey -> valueForKey(properties, versionKey))
                    .orElse(null);
        }

        @Override
        public Set<String> getLeadFileExtensions() {
            return Set.of(LEAD_FILE_EXTENSION);
        }
    }
}
