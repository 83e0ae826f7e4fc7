/*
 * Supplies package metadata rules for Opkg repositories. Files with the "ipk" extension are listed
 * as lead files. The package name and version come from properties keyed by the repo type string
 * plus ".name" and ".version", and those keys are excluded from user properties. The pkgid suffix
 * is the same name value that getName returns, so a package lacking the name property gets
 * neither.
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
 * Metadata provider implementation for Opkg repository type.
 */
@Component
public class OpkgMetadataProvider extends AbstractMetadataProvider {
    private static final RepoType type = RepoType.Opkg;
    /**
     * Given without a leading dot.
     */
    private static final String LEAD_FILE_EXTENSION = "ipk";

    OpkgMetadataProvider() {
        super(type);
        setTypeSpecificMetadataTemplate(new OpkgTypeSpecificMetadataTemplate());
    }

    @Data
    @FieldDefaults(level = AccessLevel.PRIVATE)
    class OpkgTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {
        /**
         * Keep in step with the two key getters, or the name and version properties would also
         * show as user properties.
         */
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
        public Set<String> getExcludedUserProperties() {
            return excludedUserProperties;
        }

        @Override
        public Set<String> getLeadFileExtensions() {
            return Set.of(LEAD_FILE_EXTENSION);
        }

        @Override
        public String getName(Properties properties, RepoPath repoPath) {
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

        @Nullable
        @Override
        public String getPkgidSuffix(RepoPath repoPath, Properties properties) {
            // Identical lookup to getName, so the pkgid suffix is the name property value.
            return getNameKey()
                    .map(nameKey -> valueForKey(properties, nameKey))
                    .orElse(null);
        }
    }
}
