/*
 * Supplies Swift package metadata from properties, reading name and version under keys formed from
 * the repo type's type string plus ".name" and ".version". getType reports the repo type's pkgid
 * prefix as the package type, whatever the properties hold. The inner template lists the same two
 * keys as excluded user properties and "zip" as the lead file extension.
 */
package org.talleto.metadata.service.provider;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class SwiftMetadataProvider extends AbstractMetadataProvider {
    private static final RepoType type = RepoType.Swift;
    private static final String LEAD_FILE_EXTENSION = "zip";

    SwiftMetadataProvider() {
        super(type);
        setTypeSpecificMetadataTemplate(new SwiftTypeSpecificMetadataTemplate());
    }

    @Override
    protected String getType(@Nonnull Properties properties) {
        // The properties are not consulted, so every Swift package gets the same type prefix.
        return type.getPkgidPrefix();
    }

    @Data
    @NoArgsConstructor
    class SwiftTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {

        /**
         * Matches the keys from getNameKey and getVersionKey below. The explicit getter returns
         * this field as held, and Lombok still generates a setter that can replace it.
         */
        private Set<String> excludedUserProperties = Set.of(
                type.getType() + ".name",
                type.getType() + ".version");

        @Nullable
        @Override
        public String getVersion(RepoPath repoPath, Properties properties) {
            // getVersionKey always yields a key, so orElse(null) is never reached and the result
            // is valueForKey on the ".version" key.
            return getVersionKey().map(versionKey -> valueForKey(properties, versionKey)).orElse(null);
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
            return getNameKey().map(nameKey -> valueForKey(properties, nameKey)).orElse(null);
        }

        @Override
        public Optional<String> getNameKey() {
            return Optional.of(type.getType() + ".name");
        }

        @Override
        public Optional<String> getVersionKey() {
            return Optional.of(type.getType() + ".version");
        }
    }
}
